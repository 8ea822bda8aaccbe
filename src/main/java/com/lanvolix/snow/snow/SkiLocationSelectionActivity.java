/*
 * Lists the ski fields of the selected region (North or South). Each row can be marked as a
 * favourite with a checkbox, except the home site, which uses its own layout without one.
 * Favourite flags are saved in the "favourites" SharedPreferences under an island prefix plus the
 * site id. Tapping a row opens the snow screen for that field. Each resume refills the static
 * location list and builds a new adapter over it.
 */
package com.lanvolix.snow.snow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.SiteEntry;
import com.lanvolix.snow.SkiFieldSelection;

import java.util.ArrayList;

public class SkiLocationSelectionActivity extends MainActivity {

	/**
	 * Replaced with a new adapter on each resume.
	 */
	public static SkiLocationAdapter listAdapter = null;
	/**
	 * Cleared and refilled by loadApiJson; the adapter keeps its own snapshot.
	 */
	public static ArrayList<SkiFieldSelection> locations = new ArrayList<SkiFieldSelection>();
	
	/** Handles selection of a ski field. Both from pressing the favourite button or clicking the row */
	private class SkiLocationAdapter extends ArrayAdapter<SkiFieldSelection> {

		/**
		 * A snapshot copied at construction. getView reads from this copy, so later changes to
		 * locations only show after a new adapter is made.
		 */
		private ArrayList<SkiFieldSelection> items;

		public SkiLocationAdapter(Context context, int textViewResourceId, ArrayList<SkiFieldSelection> objects) {
			super(context, textViewResourceId, objects);
			this.items = new ArrayList<SkiFieldSelection>();
			this.items.addAll(objects);
		}

		@Override
		public int getViewTypeCount() {
			// There are two row types, home (0) and favouritable (1), so a recycled row is only
			// reused for the same type.
			return 2;
		}

		@Override
		public int getItemViewType (int position) {
			// A row is type 0 only when its id equals MainActivity.homeSite.
			if (items.get(position).getId().equals(MainActivity.homeSite))
				return 0;
			else
				return 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A recycled view already carries a holder of the right type, because the view types
			// keep the two layouts apart.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if(getItemViewType(position) == 1)
					convertView = vi.inflate(R.layout.standard_list_item_favourites, null);
				else
					convertView = vi.inflate(R.layout.standard_list_item_home, null);

				// Depending on position either show favourites or home
				if (getItemViewType(position) == 0) {
					holder = new ViewHolder();
					holder.label = (TextView) convertView.findViewById(R.id.standardListItemHome);
					convertView.setTag(holder);

				} else {

					holder = new ViewHolder();
					holder.favouriteBox = (CheckBox) convertView.findViewById(R.id.checkBoxFavourite);
					holder.label = (TextView) convertView.findViewById(R.id.standardListItemFavouritable);
					convertView.setTag(holder);

					// The listener is attached once per inflated row. It reads its item from the
					// checkbox tag set below, so a recycled row acts on the item it now shows.
					holder.favouriteBox.setOnClickListener(new View.OnClickListener()   {
						public void onClick(View v) {
							CheckBox cb = (CheckBox) v;
							SkiFieldSelection location = (SkiFieldSelection) cb.getTag();

							SharedPreferences prefs = getSharedPreferences("favourites", MODE_PRIVATE);
							SharedPreferences.Editor edit = prefs.edit();

							if (selectedRegion ==  "South") {
								// The key is the island prefix plus the site id, holding the
								// checkbox state. Other regions write nothing, but commit still
								// runs.
								edit.putBoolean("SouthIsland|" + location.getId(), cb.isChecked());
							} else if (selectedRegion == "North") {
								edit.putBoolean("NorthIsland|" + location.getId(), cb.isChecked());
							}

							edit.commit();

							// The in-memory flag is updated too, so a redrawn row keeps the box
							// state.
							location.setSelected(cb.isChecked());

							refreshDrawerItems();


						}
					});

				}

			} else
					holder = (ViewHolder) convertView.getTag();

			SkiFieldSelection location = items.get(position);

			// Only favouritable rows have a checkbox; for a home row, holder.favouriteBox is null.
			if(getItemViewType(position) == 1){
				holder.favouriteBox.setChecked(location.isSelected());
				holder.favouriteBox.setTag(location);
			}

			holder.label.setText(location.getDisplayName());

			return convertView;
		}

		private class ViewHolder {
			TextView label;
			CheckBox favouriteBox;
		}
	}
	
	/**
	 * A region other than "North" or "South" leaves the list empty.
	 */
	public void loadApiJson(){
		locations.clear();
		SharedPreferences prefs = getSharedPreferences("favourites", MODE_PRIVATE);
		String region = MainActivity.selectedRegion;

		if (region.equals("North")) {
			ArrayList<SiteEntry> list = getNorthIslandSites();
			for(SiteEntry entry : list){
				// Each entry's favourite flag is read from the same prefs that the checkbox
				// listener writes.
				SkiFieldSelection location = new SkiFieldSelection(entry, isFavourite(entry , prefs));
				locations.add(location);
			}
		} else if (region.equals("South")) {
			ArrayList<SiteEntry> list = getSouthIslandSites();
			for(SiteEntry entry : list){
				SkiFieldSelection location = new SkiFieldSelection(entry, isFavourite(entry , prefs));
				locations.add(location);
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Page Name
        setTitle(R.string.snow_title);
        setContentView(R.layout.standard_list_view);
        
        // The activity opens on its content, not the sliding menu.
        getSlidingMenu().showContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        
        // The options and warnings items are hidden on this screen.
        menu.findItem(R.id.ab_options).setVisible(false);
        menu.findItem(R.id.ab_warnings).setVisible(false);
        
        return true;
    }

	public void onResume(){
    	super.onResume();
    		
        loadApiJson();
        // The adapter is built after loadApiJson so its snapshot holds the fresh list.
        listAdapter = new SkiLocationAdapter(this, R.layout.standard_list_view, locations);
        
        ListView lv = (ListView)findViewById(R.id.standard_listview);
      	lv.setAdapter(listAdapter);
      	
      	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      		public void onItemClick(AdapterView<?> parent, View v, int position,
      	            long id) {

      			// The item comes from the list passed to ArrayAdapter, which is the static
      			// locations list.
      			SkiFieldSelection location = (SkiFieldSelection) parent.getItemAtPosition(position);
				Intent i = createSnowIntent( SkiLocationSelectionActivity.this, location.getId());
				startActivity(i);
      			
      		}
      	});
    }
    
}
