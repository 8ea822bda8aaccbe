// Stand-in for Google Play services' PublisherAdView: an empty view in the ad's place; loading
// an ad loads nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PublisherAdView extends View {

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(PublisherAdRequest request) {
		Log.i("PublisherAdView", "No ads in this build; nothing loaded");
	}
}
