/*
 * Lists the ski fields under two island headings and lets the user pick a home field. onCreate
 * rebuilds a static item list, which an adapter renders with one layout for headings and another
 * for fields. A click stores the choice as the only key in the "home" preferences, then opens that
 * field's screen and closes this one. Splash.resolveStartIntent later reads that key to skip this
 * screen.
 */
package com.lanvolix.snow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class HomeScreenSelector extends MainActivity {

    private class OptionAdapter extends BaseAdapter {

    	public int getCount() {
    		return items.size();
    	}
    	public Object getItem (int position) {
    		return items.get(position);
    	}
    	public long getItemId (int position) {
    		return position;
    	}
    	
    	@Override
    	public int getItemViewType(int position) {
    		// Headings carry no site entry, so a null field gives view type 0 and a site gives
    		// type 1; getView uses the same test to pick the layout.
    		return items.get(position).skiField == null ? 0 : 1;
    	}
    	
    	@Override
    	public int getViewTypeCount() {
    		return 2;
    	}
    	
     	@Override
     	public boolean isEnabled(int position) {
     		// Headings are disabled, so the list never passes their clicks to the listener, which
     		// reads the site entry without a null check.
     		return items.get(position).skiField != null;
     	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		View result;
    		
       		// A recycled view is reused as is; with two view types declared, the list only hands
       		// back a view inflated from the matching layout.
       		if (convertView == null) {
    			result = LayoutInflater.from(HomeScreenSelector.this).inflate(
    					getItemViewType(position) == 1 ? R.layout.standard_list_item : R.layout.drawer_separator_item, parent, false);
    		} else {
    			result = convertView;
    		}

    		OptionItem item = (OptionItem) getItem(position);
    		((TextView) result).setText(item.label);
    		// The item is stored as the tag so the click listener can recover it from the clicked
    		// view.
    		result.setTag(item);

    		return result;
    	}
    }
    
    private static class OptionItem {
    	public String label;
    	public SiteEntry skiField;
    	
    	public OptionItem(String label) {
    		this.label = label;
    	}
    	
    	public OptionItem(SiteEntry skiField) {
    		this.skiField = skiField;
    		this.label = skiField.displayName;
    	}
    }
    
    /**
     * Static, so it is shared by every instance and is cleared and rebuilt on each onCreate.
     */
    private static final ArrayList<OptionItem> items = new ArrayList<OptionItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
    	actionBar.hide();
		
		setContentView(R.layout.activity_home_screen_selector);
		
		// Turns off swiping on the main content so the side menu cannot be dragged open here.
		getSlidingMenu().setTouchModeAbove(
                SlidingMenu.TOUCHMODE_NONE);

    	items.clear();
    	items.add(new OptionItem("NORTH ISLAND SKIFIELDS"));
    	for (SiteEntry site : getNorthIslandSites()) {
    		items.add(new OptionItem(site));
    	}
    	items.add(new OptionItem("SOUTH ISLAND SKIFIELDS"));
    	for (SiteEntry site : getSouthIslandSites()) {
    		items.add(new OptionItem(site));
    	}
    	
    	OptionAdapter adapter = new OptionAdapter();
    	
    	ListView list = (ListView)findViewById(R.id.list_home_options);
    	
    	list.setAdapter(adapter);
    	
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			OptionItem item = (OptionItem)view.getTag();
    			final String apiName = item.skiField.apiName;

    			SharedPreferences prefs = getSharedPreferences("home", 0);
    			
    			SharedPreferences.Editor editor = prefs.edit();
    			// Clearing first leaves the new "island|apiName" key as the only entry, which
    			// resolveStartIntent depends on when it turns the key set into one string.
    			editor.clear();
    			
    			if(item.skiField.island.equals("SouthIsland"))
				{
					selectedRegion="South";
					homeSite = apiName;
					
			   		editor.putBoolean(item.skiField.island+"|"+apiName, true);
	               	editor.commit();
	               	
	               	Intent skiFieldActivity= MainActivity.createSnowIntent(HomeScreenSelector.this, apiName);
	               	startActivity(skiFieldActivity);
				}
				else if(item.skiField.island.equals("NorthIsland"))
				{
					selectedRegion="North";
					homeSite = apiName;
					
					editor.putBoolean(item.skiField.island+"|"+apiName, true);
	               	editor.commit();
	               	
	               	Intent skiFieldActivity= MainActivity.createSnowIntent(HomeScreenSelector.this, apiName);
	               	startActivity(skiFieldActivity);
				}
				else
				{	
					// Any island value other than the two handled names is thrown as an Error
					// instead of being saved.
					throw new Error("Which island is it?");
				}
				
				// Closing the selector keeps it off the back stack once a field has been opened.
				finish();

    		}});
    	
    	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
    	
		// The shared main menu is inflated, then its options and warnings actions are hidden on
		// this screen.
		menu.findItem(R.id.ab_options).setVisible(false);
    	menu.findItem(R.id.ab_warnings).setVisible(false);
    	
    	return true;
	}

}
