/*
 * Shows a dialog asking the user to rate the app and records the choice in the "leidebolso"
 * preferences. The rate button stores "rate_ok" and opens the app's store page. The not-now button
 * stores "rate_never" only when the remember box is unchecked. Both buttons then finish the
 * activity.
 */
package com.evremex.vademecum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class RateActivity extends SherlockActivity {
	private static final String TAG = "RevisionActivity";

	public static int THEME = R.style.Theme_Sherlock_Light;
	
	private Button rateButton, notnowButton;
	private CheckBox rememberCheckBox;
	
	private TextView textComment;
	
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_rate);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		notnowButton = (Button) findViewById(R.id.notnowButton);
		rateButton = (Button) findViewById(R.id.rateButton);
		
		rememberCheckBox = (CheckBox) findViewById(R.id.rememberCheckBox);
		
		notnowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked box closes the dialog without storing anything; an unchecked one
				// stores "rate_never".
				if(!rememberCheckBox.isChecked()){
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("rate_never", true);
					e.commit();
				}
				finish();
			}
		});

		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("rate_ok", true);
				e.commit();

				// The market: scheme opens the store app; if no activity handles it, startActivity
				// throws and the same intent is retried with the web address.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
					Uri.parse("market://details?id=com.evremex.vademecum"));
				try {
					startActivity(goToMarket);
				} catch (Exception error) {
					// The retry is outside the try, so a failure here is not caught.
					goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evremex.vademecum"));
					startActivity(goToMarket);
				}
				finish();
			}
		});

	}

	@Override
	protected void onStop() {
		// RESULT_CANCELED is reported whichever button closed the dialog.
		setResult(RESULT_CANCELED);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Sets the same result again at destruction.
		setResult(RESULT_CANCELED);
		super.onDestroy();
	}

}
