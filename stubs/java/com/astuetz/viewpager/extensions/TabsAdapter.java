/*
 * Stand-in for astuetz's ViewPagerExtensions TabsAdapter: hands FixedTabsView the tab view of each
 * pager page.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {
	public View getView(int position);
}
