/*
 * Dialog that renders the license string resource as styled text in a TextView and closes with a
 * button.
 */
package com.evremex.vademecum;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LicenseActivity extends Activity {
	
	private Button closeButton;
	private TextView licenseText;
	private static final String TAG = "LicenseActivity";
	public static int THEME = R.style.Theme_Sherlock_Light;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_license);
		
		closeButton = (Button) findViewById(R.id.closeButton);
		licenseText = (TextView) findViewById(R.id.licenseText);
		// The string resource holds HTML markup. Html.fromHtml turns it into spans, so the
		// TextView shows formatting rather than tags.
		licenseText.setText(Html.fromHtml(getResources().getString(R.string.license)));

		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
}
