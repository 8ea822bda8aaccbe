/*
 * Lists the region names for rain radar and opens RainRadarActivity for the one tapped. The names
 * come from the keys of MainActivity.regionCodes. A tap looks the chosen name up in that map again
 * and passes the matching code as the RAIN_RADAR_INTENT_FIELD extra, which RainRadarActivity reads
 * when it resumes.
 */
package com.lanvolix.snow.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;

import java.util.ArrayList;

public class RainRadarSelectionActivity extends MainActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standard_list_view);
        ListView listView = (ListView) findViewById(R.id.standard_listview);

        ArrayList<String> names = new ArrayList<String>();

        // Names appear in the order in which the map iterates its keys.
        for (String name : MainActivity.regionCodes.keySet()) {
            names.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.standard_list_item, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String name = (String) adapterView.getItemAtPosition(position);
                // Every listed name is a key of this same map, so this lookup finds the code for
                // the tapped row.
                String regionCode = MainActivity.regionCodes.get(name);

                Intent radarIntent = new Intent(RainRadarSelectionActivity.this, RainRadarActivity.class);
                radarIntent.putExtra("RAIN_RADAR_INTENT_FIELD", regionCode);
                startActivity(radarIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused, with its options and warnings items hidden on this
        // screen.
        menu.findItem(R.id.ab_options).setVisible(false);
        menu.findItem(R.id.ab_warnings).setVisible(false);
        return true;
    }
}
