/*
 * Stand-in for astuetz's ViewPagerExtensions FixedTabsView: a row of equally wide tabs, one per
 * page of a ViewPager, taken from a TabsAdapter. Tapping a tab shows its page; the tab of the
 * current page is selected.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {
	private TabsAdapter mAdapter;
	private ViewPager mPager;

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(TabsAdapter adapter) {
		mAdapter = adapter;
		initTabs();
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mPager.setOnPageChangeListener(this);
		initTabs();
	}

	private void initTabs() {
		removeAllViews();
		if (mAdapter == null || mPager == null || mPager.getAdapter() == null)
			return;
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = mAdapter.getView(i);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(mPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	public void onPageSelected(int position) {
		selectTab(position);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
