package com.evremex.vademecum.personalized.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evremex.vademecum.personalized.model.Page;

/**
 * A wizard step's fragment: it keeps its page's key in its arguments and finds the page through
 * the host's PageFragmentCallbacks.
 */
public abstract class PageFragment extends Fragment {
	private static final String ARG_KEY = "key";

	protected Page mPage;

	protected static <T extends PageFragment> T withKey(T fragment, String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPage = ((PageFragmentCallbacks) activity).onGetPage(getArguments().getString(ARG_KEY));
	}
}
