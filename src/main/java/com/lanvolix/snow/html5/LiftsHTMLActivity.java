/*
 * Shows the lifts page built from the lifts.html asset, with JSON from the
 * SKIFIELD_INTEGRATED_DATA_FIELD extra in place of a quoted token. Each onResume passes the extra
 * to loadContent. loadContent binds the close button, sets up the WebView with JavaScript, overlay
 * scrollbars and a transparent background, reads the asset and loads the result with the assets
 * folder as base URL.
 */
package com.lanvolix.snow.html5;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lanvolix.snow.R;

import java.io.IOException;
import java.io.InputStream;

public class LiftsHTMLActivity extends Activity {

    WebView browser;

    /**
     * A null data argument makes String.replace throw NullPointerException before anything loads.
     */
    private void loadContent(String data) {

        findViewById(R.id.conditions_detail_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LiftsHTMLActivity.this.finish();
            }
        });

        browser = (WebView) findViewById(R.id.mybrowser);

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBlockNetworkLoads(false);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.setScrollbarFadingEnabled(true);
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Transparent, so the layout behind the WebView shows through any area the page leaves
        // unpainted.
        browser.setBackgroundColor(Color.TRANSPARENT);

        String content = readAsset("lifts.html");
        // Replaces every occurrence of the token, quotes included, so the JSON appears in the HTML
        // unquoted.
        String finalHTML = content.replace("'{json.data}'", data);

        // The assets base URL makes relative references in lifts.html resolve to files bundled
        // with the app.
        browser.loadDataWithBaseURL("file:///android_asset/", finalHTML, "text/html", "UTF-8", null);
    }

    private String readAsset(String filename) {
        String html;
        try {
            InputStream is = getAssets().open(filename);
            // One read fills a buffer sized by available(); an IOException returns "" and the page
            // loads empty.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            html = new String(buffer);
        } catch (IOException e) {
            html = "";
        }
        return html;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getActionBar().hide();
        } catch (Exception e) {
            // the action bar may be absent
        }

        setContentView(R.layout.lifts_view);
    }

    @Override
    protected void onResume() {
        // The page is rebuilt from the asset and the extra on every resume, not only on first
        // creation.
        super.onResume();

        String json = getIntent().getStringExtra("SKIFIELD_INTEGRATED_DATA_FIELD");
        loadContent(json);
    }
}
