/*
 * Edits a free-text note for the law given by the "lawid" extra; the note is loaded from and saved
 * to "comment_" + id in the "leidebolso" preferences, save writes then closes, and cancel only
 * closes.
 */
package com.evremex.vademecum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Lembrete da lei: uma anotação livre guardada em "comment_" + id da lei.
 */
public class CommentActivity extends SherlockActivity {

	private SharedPreferences prefs;
	private EditText textComment;
	private long lawid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.dialog_comment);

		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);

		lawid = getIntent().getLongExtra("lawid", 0);

		textComment = (EditText) findViewById(R.id.textComment);
		textComment.setText(prefs.getString("comment_" + lawid, ""));

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The note is stored untrimmed, so its line breaks and spacing survive; only a
				// note that is blank after trimming (for example "  \n") removes the key instead.
				String comment = textComment.getText().toString();
				SharedPreferences.Editor editor = prefs.edit();
				if (comment.trim().length() > 0)
					editor.putString("comment_" + lawid, comment);
				else
					editor.remove("comment_" + lawid);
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
