package com.evremex.vademecum.personalized.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard: a title (also its key), the data its fragment fills in, whether the
 * wizard may pass it incomplete, and the items it shows on the review step.
 */
public abstract class Page implements PageTreeNode {
	protected ModelCallbacks mCallbacks;
	protected Bundle mData = new Bundle();
	protected String mTitle;
	protected boolean mRequired = false;

	protected Page(ModelCallbacks callbacks, String title) {
		mCallbacks = callbacks;
		mTitle = title;
	}

	public Bundle getData() {
		return mData;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getKey() {
		return mTitle;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public Page setRequired(boolean required) {
		mRequired = required;
		return this;
	}

	public abstract Fragment createFragment();

	public abstract void getReviewItems(ArrayList<ReviewItem> dest);

	public abstract boolean isCompleted();

	/**
	 * Fragments call this after changing the data, so the model's listeners see it.
	 */
	public void notifyDataChanged() {
		mCallbacks.onPageDataChanged(this);
	}

	@Override
	public Page findByKey(String key) {
		return getKey().equals(key) ? this : null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		dest.add(this);
	}
}
