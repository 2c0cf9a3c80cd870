/*
 * Shows one web page, given by the "url" extra, inside a WebView. Every link tapped in the page
 * opens a new instance of this activity with that link's URL, so each page visited is a separate
 * screen and Back returns to the previous one. Loading goes through FillExternalLinkTask: it
 * checks connectivity, then posts either the load or an offline notice to the UI thread. The menu
 * copies the URL to the clipboard or starts a fresh task to reload it. Ads are removed when the
 * "buy" preference is set.
 */
package com.evremex.vademecum;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ExternalLinkActivity extends SherlockActivity {

	private static final String TAG = "ExternalLinkActivity";

	private WebView externalWebview;
	private String url;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window the activity creates.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_externallink);

		prefs= getSharedPreferences("leidebolso", MODE_PRIVATE);
		// A true "buy" flag removes the ad view from its container before the page shows.
		if (prefs.getBoolean("buy", false)) {
			LinearLayout adscontainer = (LinearLayout)findViewById(R.id.adsContainer);
			View admobAds = findViewById(R.id.ad);
			adscontainer.removeView(admobAds);
		} 

		externalWebview = (WebView) findViewById(R.id.externalWebview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		externalWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Intent externalLink = new Intent(ExternalLinkActivity.this, ExternalLinkActivity.class);
				externalLink.putExtra("url", url);
				startActivity(externalLink);	

				return true; 
			}
		});

		externalWebview.getSettings().setBuiltInZoomControls(true);

		try {
			// getExtras() can be null when no extras were sent. The exception is logged and url
			// stays null, which the check below treats like an empty URL.
			url = getIntent().getExtras().getString("url");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		if (url == null || url.equals("")) {
			finish();
		}

		FillExternalLinkTask fillExternalLinkTask = new FillExternalLinkTask();
		fillExternalLinkTask.execute(url);

	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) { 

		menu.add(0, R.id.external_copy, 1, "copiar")
		.setIcon(R.drawable.ic_action_copy_dark)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Before Honeycomb only the text ClipboardManager exists; later versions take a
				// ClipData labelled "URL".
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cb.setText(url);
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							"URL",
							url.subSequence(0, url.length()));
					clipboard.setPrimaryClip(clip);
				}

				Crouton.makeText(ExternalLinkActivity.this, "URL copiada para área de transferência. Cole onde desejar.", Style.INFO).show();

				// Returning false leaves the item unconsumed, so normal options-item dispatch
				// still runs and reaches the default branch of onOptionsItemSelected.
				return false;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(1, R.id.external_reload, 1, "atualizar")
		.setIcon(R.drawable.ic_action_refresh_dark)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// A new task is built for each reload, because an AsyncTask instance can be
				// executed only once.
				FillExternalLinkTask fillExternalLinkTask = new FillExternalLinkTask();
				fillExternalLinkTask.execute(url);

				return false;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate simply closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True when there is an active network that is connected or connecting. A null network info,
	 * meaning no active network, gives false.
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

	/*
	 	Form for this Task:

	 	AsyncTask<TypeOfVarArgParams , ProgressValue , ResultValue>
	 */
	public class FillExternalLinkTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(ExternalLinkActivity.this);

		/*
			can use UI thread here
		*/
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando...");
			if (!isFinishing()) {
				dialog.show();
			}
		}

		/*
			can use UI thread here
		*/
		@Override
		protected void onPostExecute(final Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		/*
			automatically done on worker thread (separate from UI thread)
		*/
		@Override
		protected Boolean doInBackground(final String... args) {

			// isOk becomes true once either branch has posted its UI work, whether online or
			// offline. Only an exception leaves it false, and onPostExecute does not read it.
			Boolean isOk = false;
			try {
				if(isOnline()) {

					// WebView and Toast calls must run on the UI thread, so the load is posted
					// there from this worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							externalWebview.setVisibility(View.VISIBLE);
							externalWebview.loadUrl(args[0]);
							Toast.makeText(ExternalLinkActivity.this, url, Toast.LENGTH_LONG).show();
						}
					});

				} else {

					runOnUiThread(new Runnable() {
						public void run() {

							// When offline, the WebView is hidden and an alert is shown instead.
							externalWebview.setVisibility(View.GONE);
							Crouton.makeText(ExternalLinkActivity.this, "Oops! Parece que você está offline.", Style.ALERT).show();
						}
					});
				}

				isOk = true;
			} catch (Exception ex) {
			}

			return isOk;
		}

	}

}
