/*
 * Dialog that shows a help page in a WebView and closes with one button. The cache is cleared
 * before loading, so the page is fetched again each time. When offline, it shows a toast and loads
 * a short placeholder from inline HTML instead.
 */
package com.evremex.vademecum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class HelpersActivity extends SherlockActivity {
	
	private Button closeButton;
	private static final String TAG = "HelpersActivity";
	public static int THEME = R.style.Theme_Sherlock_Light;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_helpers);
		
		closeButton = (Button) findViewById(R.id.closeButton);
		webView = (WebView) findViewById(R.id.webView);
		//we disable cache to always have the last version content
		webView.clearCache(true);
			
		if (isOnline()) {
			webView.loadUrl("http://www.vademecum-app.example/leis/helpers.html");
		}
		else {
			Toast.makeText(getApplicationContext(), "Oops! Talvez você não esteja conectado na internet. ", Toast.LENGTH_SHORT).show();
			// The empty base URL and history URL are used because the placeholder is static markup
			// with no relative links.
			webView.loadDataWithBaseURL("", "<br/><br/>Lista indisponível<br/><br/>", "text/html", "UTF-8", "");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	/**
	 * True when an active network is connected or connecting, and false when there is no active
	 * network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					return true;
				}
				return false;
	}	
}
