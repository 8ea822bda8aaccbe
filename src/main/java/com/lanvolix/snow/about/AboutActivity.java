/*
 * Shows the about screen: onCreate hides the support action bar, inflates the layout, sets the
 * version label and renders a fixed terms paragraph into a WebView from an inline string. onResume
 * wires the top bar close button to finish, and two public handlers that take a View open an
 * external web page and the photo credits screen.
 */
package com.lanvolix.snow.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.html5.PhotoCreditsActivity;

public class AboutActivity extends MainActivity {

	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, and each new listener replaces the previous one, so repeated
		// resumes leave a single handler.
		findViewById(R.id.infopage_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void gotoPikselin(View v) {
		// ACTION_VIEW with an http URI hands the page to whichever app handles web links.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-developer.example"));
		startActivity(browserIntent);
	}

	public void gotoPhotoCredits(View v) {
		startActivity(new Intent(this, PhotoCreditsActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setContentView(R.layout.activity_about);

		TextView tv = (TextView) findViewById(R.id.about_version);
		// Html.fromHtml lets the label take markup; this text has none, so it shows as written.
		tv.setText(Html.fromHtml("Version 1.2.3"));

		String html = "<p style='text-align:center'>The information is provided for your own personal non-commercial "
				+ "use in accordance with the <a href='http://about.alpine-weather.example/application-terms/'>"
				+ "Alpine Weather application terms and conditions.</a></p>"
				+ "<p style='text-align:center'>Developed by Alpine Weather.</p>";

		WebView w = (WebView) findViewById(R.id.about_webview);
		String mimeType = "text/html";
		String encoding = "utf-8";
		// The empty base URL and the "not_needed" history URL give the page no origin of its own;
		// the inline markup uses only absolute links, so nothing has to be resolved.
		w.loadDataWithBaseURL("", html, mimeType, encoding, "not_needed");
	}
}
