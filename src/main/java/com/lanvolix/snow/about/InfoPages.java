/*
 * Shows a single remote info page. onCreate hides the action bar, inflates the layout and starts
 * an asynchronous AQuery fetch of a fixed HTTPS page as a String. When the callback fires, the
 * HTML goes into the WebView with the fetched URL as its base, and the loading overlay is hidden.
 * onResume only wires the close button.
 */
package com.lanvolix.snow.about;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;

public class InfoPages extends MainActivity {

	@Override
	protected void onResume() {
		super.onResume();
		
		findViewById(R.id.infopage_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.activity_infopage);

		AQuery loader = new AQuery(this);
		try {
            // 3600000 ms is one hour: AQuery may answer from its cache while the stored copy is
            // younger than that.
            loader.ajax("https://mobile-apps.alpine-weather.example/apps/snow/placeholder/index.html", String.class, 3600000, new AjaxCallback<String>() {
				@Override
				public void callback(final String url, final String data, final AjaxStatus status) {
					
					WebView wv = (WebView) findViewById(R.id.webview_html);
					wv.getSettings().setUseWideViewPort(true);
					wv.getSettings().setLoadWithOverviewMode(true);
					wv.setScrollbarFadingEnabled(true);
					wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

					// Using the request URL as the base lets relative links and images in the
					// fetched page resolve against the server.
					wv.loadDataWithBaseURL(url, data, "text/html", "UTF-8", "");
					((RelativeLayout) findViewById(R.id.sponsors_loading)).setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
