/*
 * Shows one warning's HTML page in a WebView, chosen by the code passed in the launching intent.
 * onCreate stores the code and the display name in static fields. onResume reads them after
 * fetching the national warnings list. The async callback looks up the entry with that code, loads
 * its first edition's HTML, and hides the loading overlay. If the response or the matching entry
 * is missing, the shared unavailable-warnings HTML is shown instead.
 */
package com.lanvolix.snow.warnings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.WarningsHtml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarningDetailsActivity extends MainActivity {
    /**
     * Static, so they are written in onCreate and read later by the ajax callback; a newer launch
     * overwrites them for any callback still pending.
     */
    static String warningCode= null;
    static String warningLocName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.warning_details);

        // Read which warning to show from the intent data:
        Intent i = getIntent();
        warningCode = i.getStringExtra("code");
        warningLocName = i.getStringExtra("warningLocName");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is attached again on every resume; each call replaces the previous one.
        View closeBtn= findViewById(R.id.warnings_detail_top_bar_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The national list is fetched again on every resume; the 60000 ms argument is AQuery's
        // cache expiry, so a cached copy up to a minute old can be returned.
        AQuery loader = new AQuery(this);
        try {
            loader.ajax("https://mobile-apps.snowapp.example/publicData/mobileWarningsForLocation_NZ", JSONObject.class,
                    60000L, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject response, AjaxStatus status) {

                            // Starts as the unavailable page and stays so when the response is
                            // null or no warning has a matching code.
                            String warnings_html_string = WarningsHtml.unavailableWarningsHtml;
                            try {
                                if (response != null) {
                                    JSONArray warnings = response.getJSONArray("warnings");
                                    // Linear scan that stops at the first matching code and takes
                                    // the datum of the first element in its editions array.
                                    for (int i = 0; i < warnings.length(); i++) {
                                        if (warnings.getJSONObject(i).getString("code").equals(warningCode)) {
                                            warnings_html_string = warnings.getJSONObject(i).getJSONArray("editions").getJSONObject(0).getString("datum");
                                            break;
                                        }
                                    }
                                }

                                WebView warnings_wv_html = (WebView)findViewById(R.id.warnings_webview_html);

                                // here we enable zoom controls, not for marine!
                                if (!warningCode.equals("MARINE_WARNINGS")) {
                                    warnings_wv_html.getSettings().setSupportZoom(true);
                                    warnings_wv_html.getSettings().setBuiltInZoomControls(true);
                                }

                                // The server's publicData path is the base, so relative references
                                // inside the fragment resolve against it.
                                warnings_wv_html.loadDataWithBaseURL("https://mobile-apps.snowapp.example/publicData/", warnings_html_string, "text/html", "UTF-8", "");

                                RelativeLayout loading = (RelativeLayout) findViewById(R.id.warnings_loading);
                                TextView title = (TextView) findViewById(R.id.warnings_detail_top_bar_text);
                                title.setText(warningLocName);

                                loading.setVisibility(View.GONE);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                WebView warnings_wv_html = (WebView)findViewById(R.id.warnings_webview_html);
                                warnings_wv_html.loadDataWithBaseURL("", warnings_html_string, "text/html", "UTF-8", "");
                                RelativeLayout loading = (RelativeLayout) findViewById(R.id.warnings_loading);
                                loading.setVisibility(View.GONE);
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
