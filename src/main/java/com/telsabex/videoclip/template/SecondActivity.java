/*
 * Edits one piece of template text with a chosen font and colour and returns them to the caller.
 * onCreate fills the editor from the text, fontPath and color extras. It builds a font list of
 * only the fonts whose files exist locally, with a download row always at position 0. Tapping that
 * row opens FontManagerActivity, and a RESULT_OK back from it rebuilds the list. Tapping any other
 * row sets updateCurrentFontPath, which drives both the editor's typeface and the adapter's green
 * highlight. Save returns the same three extras with RESULT_OK.
 */
package com.telsabex.videoclip.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.template.utils.FontManagerSingleInstance;
import com.telsabex.videoclip.template.view.TemplateColorPickerView;
import com.telsabex.videoclip.template.view.TemplateTextView;
import com.telsabex.videoclip.ui.view.ViewHolder;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecondActivity extends Activity implements View.OnClickListener {

    private EditText et;
    private Button saveButton;
    private TemplateColorPickerView colorPicker;
    private Button back;
    private FontTypeFaceAdapter fontAdapter;
    /**
     * Path of the selected font. The adapter compares every row with it, so changing it and
     * notifying the adapter moves the highlight.
     */
    private String updateCurrentFontPath = null;
    private ListView mFontTypefaceListView;
    private ArrayList<GetFontTTFSingleInstance.FontInfo> fontList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
    private int wordColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        // 0 means no colour was given. The color extra defaults to 0, and a colour of 0 leaves the
        // editor's own text colour in place.
        wordColor=0;
        et = (EditText) findViewById(R.id.et);
        saveButton = (Button) findViewById(R.id.save);
        colorPicker = (TemplateColorPickerView) findViewById(R.id.word_color_picker);
        mFontTypefaceListView = (ListView) findViewById(R.id.font_typeface_setting);
        back = (Button) findViewById(R.id.back_input);
        // FontInfo is an inner class, so the row is created from the shared instance. Only
        // showName is set, and the adapter never reads a path for position 0.
        GetFontTTFSingleInstance.FontInfo downloadFontRow = GetFontTTFSingleInstance.instance().new FontInfo();
        downloadFontRow.showName = getResources().getString(R.string.download_font);
        fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
        // Putting the download row at index 0 shifts every font down by one. The click handler and
        // the adapter both treat position 0 as that row.
        fontList.add(0, downloadFontRow);
        fontAdapter = new FontTypeFaceAdapter(this, fontList, R.layout.font_horizontal_list_item);
        mFontTypefaceListView.setAdapter(fontAdapter);
        saveButton.setOnClickListener(this);
        back.setOnClickListener(this);
        Intent intent = getIntent();
        mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Request code 1. onActivityResult does not check the code, and this is the only
                // request this screen starts.
                if (position == 0) {
                    Intent intent = new Intent(SecondActivity.this, FontManagerActivity.class);
                    SecondActivity.this
                            .startActivityForResult(intent, 1);
                } else {
                    updateCurrentFontPath = fontList.get(position)
                            .getFontAbsolutePath();
                    et.setTypeface(FontManagerSingleInstance.instance()
                            .getTypefaceByFontPath(SecondActivity.this,
                                    updateCurrentFontPath));
                    fontAdapter.notifyDataSetChanged();
                }
            }
        });
        if (intent != null) {
            String word = intent.getStringExtra("text");
            updateCurrentFontPath = intent.getStringExtra("fontPath");
            wordColor=intent.getIntExtra("color",0);
            // With no fontPath extra, the default font path from MyConfig is used. The typeface is
            // applied even when no text is passed.
            if(updateCurrentFontPath==null){
                updateCurrentFontPath= MyConfig.getDefautlFontPath(this);
            }
            et.setTypeface(FontManagerSingleInstance.instance().getTypefaceByFontPath(this,updateCurrentFontPath));
            if (word != null) {
                et.setText(word);
                if(wordColor!=0){
                    et.setTextColor(wordColor);
                }
                // Puts the cursor after the passed text.
                et.setSelection(word.length());
            }
        }
        colorPicker.setOnClickListener(new TemplateColorPickerView.MyOnClickListener() {
            @Override
            public void backgroundColorChange(int color) {
                L.l("==============yes color:"+color);
                et.setTextColor(color);
                wordColor=color;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds from the shared font list, so fonts downloaded in FontManagerActivity now pass
        // the local-file check. The download row is added again at index 0 because the filtered
        // list never contains it.
        if (resultCode == RESULT_OK) {
            GetFontTTFSingleInstance.FontInfo downloadFontRow = GetFontTTFSingleInstance.instance().new FontInfo();
            downloadFontRow.showName = getResources().getString(R.string.download_font);
            fontList.clear();
            fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
            fontList.add(0, downloadFontRow);
            fontAdapter.setData(fontList);
            fontAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps, in order, only the fonts whose file is present and non-empty. Example: three known
     * fonts with one not yet downloaded give two entries, then three rows once the download row is
     * added.
     */
    private ArrayList<GetFontTTFSingleInstance.FontInfo> checkLocalExist(ArrayList<GetFontTTFSingleInstance.FontInfo> list) {
        ArrayList<GetFontTTFSingleInstance.FontInfo> res = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
        for (int i = 0; i < list.size(); i++) {
            if (checkTTFexistInLocal(list.get(i)))
                res.add(list.get(i));
        }
        return res;
    }

    private boolean checkTTFexistInLocal(GetFontTTFSingleInstance.FontInfo info) {
        return checkTTFexistInLocal(info.getFontAbsolutePath());
    }

    private boolean checkTTFexistInLocal(String path) {
        File f = new File(path);
        // File.length() is 0 for a missing file, so an empty font file is rejected just like an
        // absent one.
        return f.length() > 0 && f.exists();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            Intent intent = new Intent();
            String word = et.getText().toString();
            // An empty entry shows a prompt and keeps the screen open without setting a result.
            if (word.isEmpty() || word == null) {
                Toast.makeText(SecondActivity.this, getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra("text", et.getText().toString());
            intent.putExtra("fontPath", updateCurrentFontPath);
            // Sends the editor's current text colour rather than wordColor, so a colour is
            // returned even when the picker was never used.
            intent.putExtra("color", et.getCurrentTextColor());
            this.setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == R.id.back_input) {
            finish();
        }
    }

    /**
     * Binds each FontInfo to a row with its name drawn in its own typeface. Position 0 is the
     * download row and gets only its label on a grey background.
     */
    class FontTypeFaceAdapter extends MyAbstractAdapter<GetFontTTFSingleInstance.FontInfo> {

        protected ArrayList<GetFontTTFSingleInstance.FontInfo> mSelectedImage = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
        FontTypeFaceAdapter fontTypeAdapter = this;

        public FontTypeFaceAdapter(Context context, List<GetFontTTFSingleInstance.FontInfo> mDatas,
                                   int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
        }

        public ArrayList<GetFontTTFSingleInstance.FontInfo> getSelectArrayList() {
            return mSelectedImage;
        }

        public void setSelectArrayList(
                ArrayList<GetFontTTFSingleInstance.FontInfo> selectedArraylist) {
            mSelectedImage = selectedArraylist;
        }

        @Override
        public void convert(ViewHolder helper, GetFontTTFSingleInstance.FontInfo item, int position) {
            final TemplateTextView fontNameView = (TemplateTextView) helper.getView(R.id.font_name);
            final Button downloadButton = ((Button) helper
                    .getView(R.id.download_ttf));
            // The download button is hidden on every row.
            downloadButton.setVisibility(View.INVISIBLE);
            if (position != 0) {
                // A case-insensitive match with the selected path colours the current font's row
                // green. Every other row gets a translucent grey with alpha 204.
                if (item.getFontAbsolutePath().equalsIgnoreCase(
                        updateCurrentFontPath)) {
                    helper.getConvertView().setBackgroundColor(Color.GREEN);
                } else {
                    helper.getConvertView().setBackgroundColor(
                            Color.argb(204, 204, 204, 204));
                }
                // Checked again at bind time, so a file removed after the list was built is shown
                // in the default typeface instead of being loaded.
                if (checkTTFexistInLocal(item)) {
                    fontNameView.setMyTypeface(item.getFontAbsolutePath());
                } else {
                    fontNameView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                }
            } else {
                helper.getConvertView().setBackgroundColor(
                        Color.argb(204, 204, 204, 204));
            }
            fontNameView.setText(item.showName);
        }
    }

}
