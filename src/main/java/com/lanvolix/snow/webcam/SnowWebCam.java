/*
 * Shows a ski field's webcam. On each resume it parses the JSON from the launching intent and
 * scans slider.content for WEBCAM entries. For each one it sets the title and loads the latest
 * image into the image view, with the progress bar shown while it loads. The close button finishes
 * the activity.
 */
package com.lanvolix.snow.webcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lanvolix.snow.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the latest webcam image of a ski field: the WEBCAM entry of the feed's slider content,
 * passed in the extra "SKIFIELD_INTEGRATED_DATA_FIELD".
 */
public class SnowWebCam extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getActionBar() can return null, and the catch lets the screen still open when it
            // does.
            getActionBar().hide();
        } catch (Exception e) {
            // the action bar may be absent
        }

        setContentView(R.layout.activity_snow_webcam);
    }

    @Override
    protected void onResume() {
        super.onResume();

        findViewById(R.id.webcam_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        try {
            JSONObject json = new JSONObject(getIntent().getStringExtra("SKIFIELD_INTEGRATED_DATA_FIELD"));
            JSONArray content = json.getJSONObject("slider").getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject entry = content.getJSONObject(i);
                // Each WEBCAM entry is applied in turn, so when there are several, the last one's
                // title and image are what remains.
                if (entry.getString("type").equals("WEBCAM")) {
                    ((TextView) findViewById(R.id.webcam_title)).setText(entry.getString("title"));
                    // The feed gives a path with backslash escapes, which are stripped before it
                    // is appended to the fixed host.
                    String imageUrl = "https://data.skiapp.example"
                            + entry.getJSONObject("latestImage").getString("url").replace("\\", "");
                    new AQuery(this).id(R.id.webcam_webview).progress(R.id.webcam_progressbar).webImage(imageUrl);
                }
            }
        } catch (JSONException e) {
            // A missing key ends the scan here, and anything already set, such as the title, stays
            // on screen.
            e.printStackTrace();
        }
    }
}
