package com.lanvolix.snow.maps;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastViewBinder {
	public static void bindForecast(Activity activity, JSONObject imgJSON, String urlToLoad, WebView wb, ProgressBar progbar, String dateTimeField, TextView dateTime, String issuedTimeField, TextView issuedTime) throws JSONException{
		a_2 ajax = new a_2(activity);
		// Check if the provided image has been cached yet
		if (ajax.a(urlToLoad) == null){
			ajax.a(urlToLoad, 5*60000L);
			ajax.a(wb).a((Object)progbar).b(urlToLoad);
		}else{
			progbar.setVisibility(View.GONE);
			ajax.a(wb).b(urlToLoad);
		}
		
		ajax.a(dateTime).a((CharSequence) imgJSON.getString(dateTimeField));
		// Passing a null field name skips the issued-time text entirely.
		if (issuedTimeField != null)
			ajax.a(issuedTime).a((CharSequence) ("Issued at " + imgJSON.getString(issuedTimeField)));
	}
}
