package com.evremex.vademecum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * What is new in this version. MainActivity starts it once per version code and grants the free
 * credits; this screen only tells about them.
 */
public class ChangeLogActivity extends SherlockActivity {

	public static int THEME = R.style.Theme_Sherlock_Light;

	private Button closeButton;
	private TextView textVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_changelog);

		textVersion = (TextView) findViewById(R.id.textVersion);
		closeButton = (Button) findViewById(R.id.closeButton);

		try {
			textVersion.setText("Novidades da versão "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			textVersion.setText("Novidades");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
