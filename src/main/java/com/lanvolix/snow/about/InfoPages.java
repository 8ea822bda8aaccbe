package com.lanvolix.snow.about;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ajax.AjaxLoader;
import com.ajax.callback.ResponseError;
import com.ajax.callback.ResponseListener;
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
    public void onCreate(Bundle foo) {
		super.onCreate(foo);
		
		getSupportActionBar().hide();
		setContentView(R.layout.activity_infopage);

		AjaxLoader loader = new AjaxLoader(this);
		try {
            loader.load("https://mobile-apps.alpine-weather.example/apps/snow/placeholder/index.html", String.class, 3600000, new ResponseListener<String>() {
				@Override
				public void onResponse(final String url, final String data, final ResponseError error) {
					
					WebView wv = (WebView) findViewById(R.id.webview_html);
					wv.getSettings().setUseWideViewPort(true);
					wv.getSettings().setLoadWithOverviewMode(true);
					wv.setScrollbarFadingEnabled(true);
					wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

					wv.loadDataWithBaseURL(url, data, "text/html", "UTF-8", "");
					((RelativeLayout) findViewById(R.id.sponsors_loading)).setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
