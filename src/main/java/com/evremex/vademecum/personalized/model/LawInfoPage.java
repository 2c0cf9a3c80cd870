/*
 * Keeps the details of a chosen law under four string keys, shows them through LawInfoFragment and
 * lists them for review. The page counts as completed only when both the number and the chapters
 * values are non-empty; name and info may stay blank.
 */
package com.evremex.vademecum.personalized.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evremex.vademecum.personalized.ui.LawInfoFragment;

import java.util.ArrayList;

public class LawInfoPage extends Page {
	public static final String NAME_DATA_KEY = "name";

	public static final String NUMBER_DATA_KEY = "number";

	public static final String INFO_DATA_KEY = "info";

	public static final String CHAPTERS_DATA_KEY = "chapters";

	public LawInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return LawInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    	// Each item uses this page's key and -1 as its last argument, in the order name, number,
    	// articles, info.
    	dest.add(new ReviewItem("NOME", mData.getString(NAME_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("NÚMERO COMPLETO", mData.getString(NUMBER_DATA_KEY), getKey(), -1));        
        dest.add(new ReviewItem("ARTIGOS", mData.getString(CHAPTERS_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("INFORMAÇÕES", mData.getString(INFO_DATA_KEY), getKey(), -1));
    }       

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(NUMBER_DATA_KEY)) && !TextUtils.isEmpty(mData.getString(CHAPTERS_DATA_KEY));
    }
}
