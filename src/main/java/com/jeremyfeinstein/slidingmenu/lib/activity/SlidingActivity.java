package com.jeremyfeinstein.slidingmenu.lib.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Activity base that routes content, lookup, key, lifecycle and state calls through a
 * SlidingActivityHelper so the SlidingMenu wraps the normal content.
 */
public class SlidingActivity extends SherlockFragmentActivity {

	private SlidingActivityHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before any other override runs, since every method below
		// dereferences it.
		this.helper = new SlidingActivityHelper(this);
		this.helper.onCreate(savedInstanceState);
	}

	@Override
	public View findViewById(int id) {
		// Views in the activity's own hierarchy win; only ids not found there are looked up
		// through the helper.
		final View v = super.findViewById(id);
		if (v != null)
			return v;
		return this.helper.findViewById(id);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.helper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The helper gets the key first; the default handling runs only when it did not consume
		// the event.
		boolean b = this.helper.onKeyUp(keyCode, event);
		if (b)
			return b;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Attaches a view to behind the SlidingMenu
	 * 
	 * @param v the behind view
	 * @param params the ViewGroup.LayoutParams
	 */
	public void attachBehindView(View v, ViewGroup.LayoutParams params) {
		this.helper.setBehindContentView(v, params);
	}

	/**
	 * Attaches a view to behind the SlidingMenu
	 * 
	 * @param v the behind view
	 */
	public void setBehindContentView(View v) {
		// With no params given, the behind view fills its parent in both directions.
		this.attachBehindView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Sets the behind view content from a resource. The resource will be
	 * inflated, adding all top-level views to the screen.
	 * 
	 * @param layoutResID Resource ID to be inflated.
	 */
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(this.getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Set the above view content from a layout resource. The resource will be
	 * inflated, adding all top-level views to the screen.
	 * 
	 * @param layoutResID Resource ID to be inflated.
	 */
	@Override
	public void setContentView(int layoutResID) {
		setContentView(this.getLayoutInflater().inflate(layoutResID, null));
	}
	
	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		// The content is set on the activity first and then registered with the helper as the
		// above view, so both know the same view and params.
		super.setContentView(v, params);
		this.helper.registerAboveContentView(v, params);
	}

	public SlidingMenu getSlidingMenu() {
		return this.helper.getSlidingMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.helper.onSaveInstanceState(outState);
	}

}
