// Stand-in for the SlidingMenu library's SlidingMenu: a container holding a menu (the "behind"
// view) under the content (the "above" view); opening the menu moves the content aside, leaving
// the behind offset of it in view, and a horizontal swipe opens or closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

public class SlidingMenu extends ViewGroup {

	/** A swipe starting at the left edge of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe starting anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Swiping does not open the menu. */
	public static final int TOUCHMODE_NONE = 2;

	/** Width of the edge strip that starts a swipe in margin mode, in dp. */
	private static final int MARGIN_DP = 48;

	private View behind;
	private View above;
	private boolean menuShowing;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	private final int touchSlop;
	private final int marginWidth;

	// State of the touch sequence in progress.
	private boolean swipeAllowed;
	private boolean dragging;
	private boolean downOnOpenContent;
	private float downX;
	private float downY;
	private float dragStartOffset;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = Math.round(MARGIN_DP * context.getResources().getDisplayMetrics().density);
	}

	/** Sets the menu view, shown beside the content while the menu is open. */
	public void setMenu(View view) {
		if (behind != null)
			removeView(behind);
		behind = view;
		if (behind != null)
			addView(behind, 0);
		applyOffset(restingOffset());
	}

	/** Sets the content view, drawn over the menu and moved aside when the menu opens. */
	public void setContent(View view) {
		if (above != null)
			removeView(above);
		above = view;
		if (above != null)
			addView(above);
		applyOffset(restingOffset());
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/** Opens the menu. */
	public void showMenu() {
		// Jumps straight to the open position; the library's showMenu() scrolls there with an
		// animation.
		setMenuShowing(true);
	}

	/** Closes the menu, showing the whole content. */
	public void showContent() {
		setMenuShowing(false);
	}

	/** Opens a closed menu and closes an open one. */
	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	/** Sets how many pixels of the content stay in view while the menu is open. */
	public void setBehindOffset(int px) {
		behindOffset = Math.max(0, px);
		requestLayout();
	}

	public void setBehindOffsetRes(int dimenRes) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
	}

	/** Sets the width of the shadow drawn at the content's left edge. */
	public void setShadowWidth(int px) {
		shadowWidth = Math.max(0, px);
		invalidate();
	}

	public void setShadowWidthRes(int dimenRes) {
		setShadowWidth(getResources().getDimensionPixelSize(dimenRes));
	}

	public void setShadowDrawable(int drawableRes) {
		shadowDrawable = getContext().getDrawable(drawableRes);
		invalidate();
	}

	/** Sets how much the menu fades while closed (0 none, 1 fully), lessening as it opens. */
	public void setFadeDegree(float degree) {
		fadeDegree = Math.max(0f, Math.min(1f, degree));
		applyOffset(currentOffset());
	}

	/** Sets where a swipe over the content may open the menu: one of the TOUCHMODE constants. */
	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE)
			throw new IllegalArgumentException("Unknown touch mode: " + mode);
		touchModeAbove = mode;
	}

	private void setMenuShowing(boolean showing) {
		menuShowing = showing;
		dragging = false;
		applyOffset(restingOffset());
	}

	/** How far the content moves aside when the menu is fully open. */
	private int openDistance() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private float restingOffset() {
		return menuShowing ? openDistance() : 0f;
	}

	private float currentOffset() {
		return above == null ? 0f : above.getTranslationX();
	}

	/** Moves the content aside by the given amount and fades and shows the menu to match. */
	private void applyOffset(float offset) {
		if (above != null)
			above.setTranslationX(offset);
		if (behind != null) {
			int distance = openDistance();
			float openFraction = distance == 0 ? (menuShowing ? 1f : 0f) : offset / distance;
			// Fades by lowering the menu view's alpha, where the library draws a dark overlay over
			// the menu instead.
			behind.setAlpha(1f - fadeDegree * (1f - openFraction));
			behind.setVisibility(offset > 0f || menuShowing ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int contentHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (above != null)
			above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeight);
		if (behind != null) {
			int menuWidth = Math.max(0, width - behindOffset);
			behind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), contentHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (behind != null)
			behind.layout(0, 0, behind.getMeasuredWidth(), behind.getMeasuredHeight());
		if (above != null)
			above.layout(0, 0, above.getMeasuredWidth(), above.getMeasuredHeight());
		// The open distance depends on the width, so the content is placed again after a layout.
		if (!dragging)
			applyOffset(restingOffset());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (above != null && shadowDrawable != null && shadowWidth > 0) {
			int edge = Math.round(above.getLeft() + above.getTranslationX());
			shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	/** Whether a touch going down at x may start a swipe, given the menu's state. */
	private boolean swipeMayStartAt(float x) {
		if (menuShowing)
			return true;
		if (touchModeAbove == TOUCHMODE_FULLSCREEN)
			return true;
		return touchModeAbove == TOUCHMODE_MARGIN && x <= marginWidth;
	}

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		swipeAllowed = swipeMayStartAt(downX);
		downOnOpenContent = menuShowing && downX >= currentOffset();
	}

	/** Starts a drag once the finger has moved far enough sideways in the allowed direction. */
	private boolean checkDragStart(MotionEvent ev) {
		if (dragging || !swipeAllowed)
			return dragging;
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
				&& ((!menuShowing && dx > 0) || (menuShowing && dx < 0))) {
			dragging = true;
			downX = ev.getX();
			dragStartOffset = currentOffset();
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// Touches on the part of the content left in view belong to the menu while it is
			// open: a tap there closes it.
			return downOnOpenContent;
		case MotionEvent.ACTION_MOVE:
			return checkDragStart(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return false;
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch: keep it if it may become a swipe.
			startTouch(ev);
			return swipeAllowed || downOnOpenContent;
		case MotionEvent.ACTION_MOVE:
			if (checkDragStart(ev)) {
				float offset = dragStartOffset + ev.getX() - downX;
				applyOffset(Math.max(0f, Math.min(openDistance(), offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// The swipe's direction at release decides: right leaves it open, left closed.
				float moved = ev.getX() - downX;
				// The library also weighs fling speed and distance dragged here; in this class
				// neither counts.
				setMenuShowing(menuShowing ? moved >= 0 : moved > 0);
			} else if (downOnOpenContent)
				showContent();
			return true;
		case MotionEvent.ACTION_CANCEL:
			setMenuShowing(menuShowing);
			return true;
		default:
			return true;
		}
	}
}
