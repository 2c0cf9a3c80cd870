/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu: a menu view laid over
 * the content, leaving a strip of the content (the behind offset) visible beside it, with a
 * shadow at its edge and the visible content faded while it shows. toggle() shows or hides it;
 * a tap on the visible content strip hides it.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;

	private View menu;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		setWillNotDraw(false);
		setVisibility(View.GONE);
	}

	public void setMenu(View v) {
		removeAllViews();
		menu = v;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		addView(menu, lp);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
			menu.requestLayout();
		}
	}

	public void setFadeDegree(float f) {
		fadeDegree = f;
		invalidate();
	}

	public void setTouchModeAbove(int i) {
		// Only the margin mode, which the app sets, is kept here.
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
	}

	public void showContent() {
		setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int edge = getWidth() - behindOffset;
		// The content strip beside the menu is dimmed by the fade degree.
		canvas.drawColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0) {
			shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that reach here fell on the content strip: a tap there closes the menu.
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= getWidth() - behindOffset)
			showContent();
		return true;
	}
}
