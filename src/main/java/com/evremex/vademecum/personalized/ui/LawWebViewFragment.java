/*
 * Loads the page's stored address in a WebView and mirrors a checkbox into the page's confirm
 * flag, notifying the wizard on every change so the step's completion is checked again.
 */
package com.evremex.vademecum.personalized.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evremex.vademecum.R;
import com.evremex.vademecum.personalized.model.LawWebViewPage;

/**
 * Shows the address found and lets the user confirm that it is the law.
 */
public class LawWebViewFragment extends PageFragment {

	public static LawWebViewFragment create(String key) {
		return withKey(new LawWebViewFragment(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_law_webview, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.lawWebView);
		CheckBox confirmView = (CheckBox) rootView.findViewById(R.id.lawWebViewConfirm);

		// With a WebViewClient set, links the user follows load inside this WebView instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(mPage.getData().getString(LawWebViewPage.URL_DATA_KEY));

		// Restored before the listener is attached, so showing the saved state sends no change;
		// the wizard clears this flag whenever the query page finds a new address.
		confirmView.setChecked(mPage.getData().getBoolean(LawWebViewPage.CONFIRM_DATA_KEY));
		confirmView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPage.getData().putBoolean(LawWebViewPage.CONFIRM_DATA_KEY, isChecked);
				mPage.notifyDataChanged();
			}
		});
		return rootView;
	}
}
