package com.evremex.vademecum.personalized.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.evremex.vademecum.R;
import com.evremex.vademecum.personalized.model.LawQueryPage;

/**
 * Searches the web for the typed words; the first link the user follows away from the search
 * results is taken as the law's address and finishes the step.
 */
public class LawQueryFragment extends PageFragment {
	private static final String SEARCH_HOST = "www.bing.com";

	private EditText queryView;
	private WebView webView;

	public static LawQueryFragment create(String key) {
		return withKey(new LawQueryFragment(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_law_query, container, false);
		queryView = (EditText) rootView.findViewById(R.id.lawQuery);
		webView = (WebView) rootView.findViewById(R.id.lawQueryWebView);
		Button searchButton = (Button) rootView.findViewById(R.id.lawQuerySearch);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links inside the search results (more pages, redirects) are not the law.
				if (!mPage.getData().getBoolean(LawQueryPage.FINISHSEARCHING_DATA_KEY)
						&& !SEARCH_HOST.equals(Uri.parse(url).getHost())) {
					mPage.getData().putString(LawQueryPage.URL_DATA_KEY, url);
					mPage.getData().putBoolean(LawQueryPage.FINISHSEARCHING_DATA_KEY, true);
					mPage.notifyDataChanged();
				}
				return false;
			}
		});

		queryView.setText(mPage.getData().getString(LawQueryPage.QUERY_DATA_KEY));
		queryView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mPage.getData().putString(LawQueryPage.QUERY_DATA_KEY, s.toString());
				mPage.notifyDataChanged();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new search drops the address found before.
				mPage.getData().remove(LawQueryPage.URL_DATA_KEY);
				mPage.getData().putBoolean(LawQueryPage.FINISHSEARCHING_DATA_KEY, false);
				mPage.notifyDataChanged();
				search();
			}
		});

		// Back on this step, the page found is shown again, else the last search.
		if (mPage.getData().getBoolean(LawQueryPage.FINISHSEARCHING_DATA_KEY)) {
			webView.loadUrl(mPage.getData().getString(LawQueryPage.URL_DATA_KEY));
		} else if (queryView.length() > 0) {
			search();
		}
		return rootView;
	}

	private void search() {
		webView.loadUrl("https://" + SEARCH_HOST + "/search?q=" + Uri.encode(queryView.getText().toString()));
	}
}
