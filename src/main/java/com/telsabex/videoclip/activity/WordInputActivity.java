/*
 * Lets the user edit a longer watermark text, prefilled from the "text" extra with the caret at
 * the end. Saving rejects empty input. Otherwise it stores the text as the default watermark text
 * and returns it both as the activity result and through the static LongWordInterface, then
 * closes. Back closes without saving, and clear empties the field.
 */
package com.telsabex.videoclip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;

public class WordInputActivity extends AppCompatActivity implements View.OnClickListener{
    private EditText mLongEditText;
    private Button mBackButton;
    private Button mSureButton;
    private Button mClearButton;
    /**
     * Static, so the listener outlives any one instance; callers set it before starting this
     * screen, and it stays set until replaced.
     */
    private static LongWordInterface longWordInterface;

    public static void setLongWordInterface(LongWordInterface longWordInterface) {
        WordInputActivity.longWordInterface = longWordInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_black(this);
        setContentView(R.layout.activity_word_input);
        mLongEditText = (EditText) findViewById(R.id.long_et);
        mBackButton = (Button) findViewById(R.id.back_long_word);
        mSureButton = (Button) findViewById(R.id.save_long_word);
        mClearButton = (Button) findViewById(R.id.clear_long_word);

        mBackButton.setOnClickListener(this);
        mSureButton.setOnClickListener(this);
        mClearButton.setOnClickListener(this);
        Intent intent=getIntent();
        if(intent!=null){
            String text=intent.getStringExtra("text");
            if(text!=null){
                mLongEditText.setText(text);
                mLongEditText.setSelection(text.length());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_long_word) {
            Intent intent = new Intent();
            String inputText = mLongEditText.getText().toString();
            L.l("==========inputText:" + inputText);
            // Empty input shows a toast and keeps the screen open, so no result or callback is
            // sent.
            if (inputText.isEmpty() || null == inputText) {
                Toast.makeText(WordInputActivity.this, getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
                return;
            }

            intent.putExtra("text", inputText);
            MyConfig.setDefaultWatermarkTex(this,inputText); // 记忆当前水印文本
            // Result code 0, with the text in the "text" extra, the same key used for the prefill.
            setResult(0, intent);
            L.l("=======finish=======");
            // Called in addition to setting the result, for callers that did not start this screen
            // for a result.
            if (null != longWordInterface) {
                longWordInterface.onFinish(inputText);
            }
            finish();

        } else if (v.getId() == R.id.back_long_word) {
            finish();
        } else if (v.getId() == R.id.clear_long_word) {
            mLongEditText.setText("");
        }
    }

    public interface LongWordInterface {
        void onFinish(String result);
    }
}
