package com.evremex.vademecum.personalized.model;

/**
 * One line of the review step: a title and the value entered.
 */
public class ReviewItem {
	private String mTitle;
	private String mDisplayValue;

	public ReviewItem(String title, String displayValue, String pageKey, int weight) {
		mTitle = title;
		mDisplayValue = displayValue;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDisplayValue() {
		return mDisplayValue;
	}
}
