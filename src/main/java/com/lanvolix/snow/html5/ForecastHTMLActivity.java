/*
 * Shows the forecast page from the forecast.html asset, set up by WebViewConfigurer so that popup
 * windows open in an external app. All the work happens in onResume: it wires the close button,
 * reads the asset, substitutes the JSON from SKIFIELD_INTEGRATED_DATA_FIELD and rewrites localhost
 * URLs to the public host before loading.
 */
package com.lanvolix.snow.html5;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lanvolix.snow.R;
import com.lanvolix.snow.util.WebViewConfigurer;

import java.io.IOException;
import java.io.InputStream;

public class ForecastHTMLActivity extends Activity {

	/**
	 * Finishes only when called with the close button.
	 */
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.forecast_detail_top_bar_close_btn) {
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

		setContentView(R.layout.forecast_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		findViewById(R.id.forecast_detail_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ForecastHTMLActivity.this.finish();
			}
		});

		WebView myWebView = (WebView) findViewById(R.id.mybrowser);

		WebViewConfigurer.configureWebView(myWebView);

		String html = "";
		try {
			// An IOException leaves html as "", so both replacements change nothing and a blank
			// page loads.
			InputStream is = getAssets().open("forecast.html");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			html = new String(buffer);
		} catch (IOException e) {
			
		}

		String json = getIntent().getStringExtra("SKIFIELD_INTEGRATED_DATA_FIELD");
		
		// The token here is 'json.data', quotes included and without braces; a null extra makes
		// replace throw.
		html = html.replace("'json.data'", json);
		
		html = html.replace("http://localhost","https://mobile-apps.alpine-weather.example");
		
		myWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}
}
