/*
 * Edits the display name of one law, chosen by the "lawid" extra. The field starts with the stored
 * custom name, or else the "lawname" extra, which is also its hint. Saving trims the text and
 * stores it under "name_" + id, or removes that key when nothing is left; cancel closes without
 * writing.
 */
package com.evremex.vademecum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Altera o nome da lei mostrado nas listas e no título. O nome fica em "name_" + id da lei; um
 * nome vazio volta ao nome da própria lei.
 */
public class ChangeNameActivity extends SherlockActivity {

	private SharedPreferences prefs;
	private EditText textName;
	private long lawid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.dialog_changename);

		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);

		// Without the extra the id is 0, and the name is then kept under "name_0".
		lawid = getIntent().getLongExtra("lawid", 0);
		String lawname = getIntent().getStringExtra("lawname");

		textName = (EditText) findViewById(R.id.textName);
		textName.setHint(lawname);
		textName.setText(prefs.getString("name_" + lawid, lawname));

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = textName.getText().toString().trim();
				SharedPreferences.Editor editor = prefs.edit();
				// Removing the key instead of storing "" makes later readers fall back to the
				// law's own name, because getString returns its default only when the key is
				// absent.
				if (name.length() > 0)
					editor.putString("name_" + lawid, name);
				else
					editor.remove("name_" + lawid);
				editor.commit();
				finish();
			}
		});

		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
