/*
 * Test screen whose button posts a fixed short link to a parsing service on a worker thread and
 * extracts the links from the anchor tags in the answer.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.moutian.https.MyHttpHelper;
import com.telsabex.videoclip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestActivity extends Activity {
    private Button searchButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        searchButton = (Button) findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartParse();
            }
        });
    }
    public void onStartParse() {
        // The network call runs on its own thread because Android forbids network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String params = "url=http://v.douyin.com/MWYwfa/";
                String parserUrl = "https://api.parser.example/parse.php?app=douyin";
                String answer = MyHttpHelper.sendPost(parserUrl, params);
                List<String> hrefs = parseHref(answer);
                // An answer without a link (or none at all, "") leaves url null.
                String url = hrefs.isEmpty() ? null : hrefs.get(0);
            }
        }).start();
    }
    /**
     * Works in two passes: each lazy <a...</a> match on a single line is searched for href="...".
     * The quoted value is taken, so <a href="x">y</a> yields x.
     */
    public List<String> parseHref(String html) {
        List<String> ans = new ArrayList<String>();
        String anchorRegex = "<a.*?/a>";
        Pattern p1 = Pattern.compile(anchorRegex);
        Matcher mat1 = p1.matcher(html);
        while (mat1.find()) {
            // The lazy group stops at the first closing quote, and every href in one anchor is
            // kept: <a href="a" title="t" href="b">c</a> yields a, then b.
            String hrefRegex = "href=\"(.*?)\"";
            Pattern p2 = Pattern.compile(hrefRegex);
            Matcher mat2 = p2.matcher(mat1.group());
            while (mat2.find()) {
                ans.add(mat2.group(1));
            }
        }
        return ans;
    }
}
