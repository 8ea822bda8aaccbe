package com.lanvolix.snow.snow;

import android.support.v4.a.o;
import android.support.v4.a.t;
import android.support.v4.a.x;

public class SnowPagerAdapter extends x {
    /**
     * There is a single page; a(i) returns a fragment only for position 0 and null for any other.
     */
    private int pageCount = 1;
    String apiField;
    
    public SnowPagerAdapter(t fm, String apiField) {
        super(fm);
        this.apiField = apiField;
    }

    @Override
    public o a(int i) {
        o frag = null;
    		switch (i){
    			case 0:
    				frag = new SkiFieldFragment(apiField);
    				break;
    		}

        return frag;
    }

    @Override
    public int b() {
        return this.pageCount;
    }

    @Override
    public CharSequence c(int position) {
    		String title = "Title Here";
    		return title;
    }
}
