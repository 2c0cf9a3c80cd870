package com.evremex.vademecum.personalized.model;

/**
 * One line of the review step: a title, the value entered, the page it came from and its weight
 * (lower weights are listed first).
 */
public class ReviewItem {
	private String mTitle;
	private String mDisplayValue;
	private String mPageKey;
	private int mWeight;

	public ReviewItem(String title, String displayValue, String pageKey, int weight) {
		mTitle = title;
		mDisplayValue = displayValue;
		mPageKey = pageKey;
		mWeight = weight;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDisplayValue() {
		return mDisplayValue;
	}

	public String getPageKey() {
		return mPageKey;
	}

	public int getWeight() {
		return mWeight;
	}
}
