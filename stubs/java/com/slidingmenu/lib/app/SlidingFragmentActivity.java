/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity (the
 * ActionBarSherlock flavour): a SherlockFragmentActivity whose SlidingMenu holds the view given to
 * setBehindContentView and is laid over the content once the activity is created. Views of the
 * menu are found through findViewById, as fragments placed in it need.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup content = (ViewGroup) super.findViewById(android.R.id.content);
		content.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(int id) {
		slidingMenu.setMenu(getLayoutInflater().inflate(id, null));
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && slidingMenu != null)
			v = slidingMenu.findViewById(id);
		return v;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes an open menu before anything else.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
