/*
 * Builds the tab buttons for a pager tab strip using the activity's layout inflater and resources,
 * choosing each tab's icon by its position.
 */
package com.evremex.vademecum.adapter;

import android.app.Activity;
import android.view.View;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.astuetz.viewpager.extensions.ViewPagerTabButton;
import com.evremex.vademecum.R;

public class FixedTabsAdapter implements TabsAdapter {
    /**
     * Used both to inflate the tab views and to look up the icon drawables.
     */
    private Activity mContext;

    public FixedTabsAdapter(Activity ctx) {
        mContext = ctx;
    }

    @Override
    public View getView(int position) {
        // Inflated with no parent, so a new view is made on each call and the root layout
        // attributes of tab_fixed are not applied.
        ViewPagerTabButton tab = (ViewPagerTabButton)mContext.getLayoutInflater().inflate(R.layout.tab_fixed, null);
        if(position==0) {
            tab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_central_category));
        }
        else if(position==1) {
            tab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_central_number));
        }
        else if(position==2) {
            tab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_central_main));
        }
        else if(position==3) {
            tab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_central_top));
        }
        else if(position==4) {
            tab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_central_personalized));
        }
        // Positions outside 0 to 4 get the button with no icon set.
        return tab;
    }
}
