package com.evremex.vademecum.personalized.model;

import android.support.v4.app.Fragment;

import com.evremex.vademecum.personalized.ui.LawWebViewFragment;

import java.util.ArrayList;

/**
 * Shows the address found by the query page ("url", set by the wizard) and asks whether it is the
 * law; complete once the user confirms it.
 */
public class LawWebViewPage extends Page {
	public static final String URL_DATA_KEY = "url";
	public static final String CONFIRM_DATA_KEY = "confirm";

	public LawWebViewPage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public Fragment createFragment() {
		return LawWebViewFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// The address is already listed by the query page.
	}

	@Override
	public boolean isCompleted() {
		return mData.getBoolean(CONFIRM_DATA_KEY);
	}
}
