/*
 * Displays an advert page whose address arrives in the ADVERT_LINK_URL intent extra. onCreate only
 * hides the framework action bar and inflates the layout. Each onResume rewires the close button
 * and starts an AQuery fetch of the link; its callback loads the HTML into the WebView with the
 * link as base URL and hides the loading overlay. Because the fetch sits in onResume, returning to
 * the screen fetches again, subject to the one-hour cache.
 */
package com.lanvolix.snow.html5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import com.lanvolix.snow.R;

public class AdvertActivity extends Activity {

	/**
	 * Finishes only for the close button's id and ignores any other view, so one handler can be
	 * shared by several views.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.advert_detail_top_bar_close_btn) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			getActionBar().hide();
		} catch (Exception e) {
			// the action bar may be absent
		}
		setContentView(R.layout.advert_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		findViewById(R.id.advert_detail_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AdvertActivity.this.finish();
			}
		});

		Intent intent = getIntent();

		final String link = intent.getStringExtra("ADVERT_LINK_URL");
		
		AQuery loader = new AQuery(this);
		try {
			// 3600000 ms is one hour of cache age that AQuery accepts before fetching the link
			// again.
			loader.ajax(link, String.class, 3600000, new AjaxCallback<String>() {
				@Override
				public void callback(final String url, final String data, final AjaxStatus status) {
					WebView wv = (WebView) AdvertActivity.this.findViewById(R.id.webview_html);
					wv.getSettings().setUseWideViewPort(true);
					wv.getSettings().setLoadWithOverviewMode(true);
					wv.setScrollbarFadingEnabled(true);
					wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

					wv.loadDataWithBaseURL(url, data, "text/html", "UTF-8", "");
					
					((RelativeLayout) AdvertActivity.this.findViewById(R.id.sponsors_loading)).setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
