/*
 * Holds the search query, the chosen URL and a finished flag for the first wizard step, and shows
 * LawQueryFragment.
 */
package com.evremex.vademecum.personalized.model;

import android.support.v4.app.Fragment;

import com.evremex.vademecum.personalized.ui.LawQueryFragment;

import java.util.ArrayList;

public class LawQueryPage extends Page {
	public static final String QUERY_DATA_KEY = "query";
    public static final String URL_DATA_KEY = "url";
    public static final String FINISHSEARCHING_DATA_KEY = "finish";  

    public LawQueryPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return LawQueryFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Only the URL is listed for review; the query text is not.
        dest.add(new ReviewItem("URL", mData.getString(URL_DATA_KEY), getKey(), -1));
    }       

    @Override
    public boolean isCompleted() {
        // Completion rests on the finish flag alone, whatever query or URL is stored.
        return mData.getBoolean(FINISHSEARCHING_DATA_KEY);
    }
}
