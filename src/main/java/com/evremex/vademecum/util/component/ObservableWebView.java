/*
 * A WebView that passes each scroll change, after the normal handling, to one optional callback
 * along with the new horizontal and vertical offsets.
 */
package com.evremex.vademecum.util.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView que avisa cada rolagem ao seu OnScrollChangedCallback.
 */
public class ObservableWebView extends WebView {

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only one callback is kept; setting another replaces it, and setting null stops the
		// reports.
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	public static interface OnScrollChangedCallback {
		public void onScroll(int x, int y);
	}
}
