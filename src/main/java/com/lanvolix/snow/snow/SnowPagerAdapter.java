package com.lanvolix.snow.snow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SnowPagerAdapter extends FragmentPagerAdapter {
    /**
     * There is a single page; getItem(i) returns a fragment only for position 0 and null for any other.
     */
    private int pageCount = 1;
    String apiField;
    
    public SnowPagerAdapter(FragmentManager fm, String apiField) {
        super(fm);
        this.apiField = apiField;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment frag = null;
    		switch (i){
    			case 0:
    				frag = new SkiFieldFragment(apiField);
    				break;
    		}

        return frag;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    		return "Title Here";
    }
}
