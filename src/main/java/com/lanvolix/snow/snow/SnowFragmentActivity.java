/*
 * Shows one ski field's snow page in a single-page ViewPager with a circle page indicator, a DFP
 * ad banner and an action-bar warnings entry. The field id arrives as the SKFIELD_API_FIELD intent
 * extra. onResume reads it into apiField and MainActivity.selectedApiName, picks the island from
 * selectedRegion and rebuilds the pager adapter with it.
 */
package com.lanvolix.snow.snow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.MainApplication;
import com.lanvolix.snow.R;
import com.lanvolix.snow.util.MiscUtils;
import com.lanvolix.snow.warnings.WarningsListActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class SnowFragmentActivity extends MainActivity {
	
	ViewPager viewPager;
    FragmentPagerAdapter pagerAdapter;
    PageIndicator pageIndicator;
    
	String apiField;
	private Tracker tracker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		    // The tracker is used later to log warnings taps.
		    tracker = ((MainApplication) getApplication()).getTracker();
			// A window feature must be requested before the content view is set, so this comes
			// first.
			this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.snow_viewpager);

	        
			// Set up Google DFP ad
			PublisherAdView adView = (PublisherAdView)findViewById(R.id.snow_frag1_dfp_ad);
	        // A default request with no extra targeting.
	        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
	        adView.loadAd(request);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        
        menu.findItem(R.id.ab_options).setVisible(true);
        
        // Any region other than these two falls back to SouthIsland.
        if (MainActivity.selectedRegion == "South") {
        	updateMenu(menu, apiField, "SouthIsland");
        } else if (MainActivity.selectedRegion == "North") {
        	updateMenu(menu, apiField, "NorthIsland");
        } else {
        	updateMenu(menu, apiField, "SouthIsland");
        }
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
				
		switch (item.getItemId()){
			case R.id.ab_warnings:
				// The warnings list is not opened again when it is already the current activity.
				if (!currentActivityName.equals("WarningsListActivity")){
					MiscUtils.trackEvent(tracker, "Warnings", MiscUtils.toLowerOrEmpty(getSelectedSite()));

					// The warnings screen gets getSelectedSite(), not apiField.
					Intent wl = new Intent(this, WarningsListActivity.class).putExtra("SKFIELD_API_FIELD", getSelectedSite());
					startActivity(wl);
				}
				// The item counts as handled even when no screen was started.
				result = true;
				break;
			default:
				// Any other item is handled by MainActivity.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public void onResume(){
    		super.onResume();
    			
    		// The extra is read again on each resume, so a new intent with a different field takes
    		// effect here.
    		apiField = getIntent().getStringExtra("SKFIELD_API_FIELD");
    		MainActivity.selectedApiName = apiField;
    		
			// SouthIsland is the default unless the region is "North".
			selectedIsland = "SouthIsland";
    		
    		if (MainActivity.selectedRegion == "South") {
    			selectedIsland = "SouthIsland";
    		} else if (MainActivity.selectedRegion == "North") {
    			selectedIsland = "NorthIsland";
    		} else {
    			selectedIsland = "SouthIsland"; 
    		}
    
    		
    		 // Instantiate a ViewPager and a PagerAdapter.
    	    this.pagerAdapter = new SnowPagerAdapter(getSupportFragmentManager(), apiField);
    	    // A new adapter is set on each resume, so the fragment is built with the current
    	    // apiField.
    	    this.viewPager = (ViewPager) findViewById(R.id.snow_viewpager);
    	    viewPager.setAdapter(this.pagerAdapter);
    	    
    	    this.pageIndicator = (CirclePageIndicator)findViewById(R.id.snow_indicator);
    	    // The indicator is attached after the adapter is set, so it sees the page count.
    	    this.pageIndicator.setViewPager(this.viewPager);
    }


}
