// Stand-in for the SlidingMenu library's SlidingActivityHelper: collects an activity's menu
// ("behind") and content ("above") views, puts a SlidingMenu holding the menu and the window's
// whole content (action bar included) in place of that content, keeps whether the menu was open
// across state saves, and closes it on Back.
package com.jeremyfeinstein.slidingmenu.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

	private static final String STATE_MENU_SHOWING = "SlidingActivityHelper.menuShowing";

	private final Activity activity;
	private final SlidingMenu slidingMenu;
	private View behindView;
	private View aboveView;
	private boolean menuShowingOnCreate;

	public SlidingActivityHelper(Activity activity) {
		this.activity = activity;
		this.slidingMenu = new SlidingMenu(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			menuShowingOnCreate = savedInstanceState.getBoolean(STATE_MENU_SHOWING);
	}

	/**
	 * Moves the decor view's child (the window's content with its action bar) out of the decor
	 * view and puts the SlidingMenu there instead, holding the menu and that content, so the
	 * action bar slides with the content and the menu starts at the top of the window.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		if (behindView == null || aboveView == null)
			throw new IllegalStateException(
					"setBehindContentView and setContentView must both be called in onCreate");
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeViewAt(0);
		slidingMenu.setContent(content);
		decor.addView(slidingMenu, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (menuShowingOnCreate)
			slidingMenu.showMenu();
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		behindView = view;
		slidingMenu.setMenu(view);
	}

	/**
	 * The view only has to be set. The decor view's child always slides, as in the library only
	 * while its action bar slides.
	 */
	public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
		aboveView = view;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Finds a view in the menu. */
	public View findViewById(int id) {
		return behindView == null ? null : behindView.findViewById(id);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_MENU_SHOWING, slidingMenu.isMenuShowing());
	}

	/** Closes an open menu on Back; returns whether it did. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return false;
	}
}
