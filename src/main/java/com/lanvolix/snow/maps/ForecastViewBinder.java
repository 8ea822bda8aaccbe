/*
 * Binds one forecast frame to its views through AQuery. It loads the frame's image URL into the
 * WebView, and shows the progress bar only when AQuery has no cached file for that URL. It then
 * fills the date text and, when a field name is given, the issued-time text from the frame's JSON.
 */
package com.lanvolix.snow.maps;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastViewBinder {
	public static void bindForecast(Activity activity, JSONObject imgJSON, String urlToLoad, WebView wb, ProgressBar progbar, String dateTimeField, TextView dateTime, String issuedTimeField, TextView issuedTime) throws JSONException{
		AQuery ajax = new AQuery(activity);
		// Check if the provided image has been cached yet
		if (ajax.getCachedFile(urlToLoad) == null){
			// The expiry is 5 * 60000 ms = 300000 ms, which is five minutes.
			ajax.cache(urlToLoad, 5*60000L);
			ajax.id(wb).progress(progbar).webImage(urlToLoad);
		}else{
			progbar.setVisibility(View.GONE);
			ajax.id(wb).webImage(urlToLoad);
		}
		
		ajax.id(dateTime).text(imgJSON.getString(dateTimeField));
		// issuedTime is only used when issuedTimeField is non-null, so a caller without an issued
		// time can pass null for both.
		if (issuedTimeField != null)
			ajax.id(issuedTime).text("Issued at " + imgJSON.getString(issuedTimeField));
	}
}
