/*
 * Stand-in for the Guardian rich text widget's com.guardian.widgets.richtext.RichTextFragment: a
 * support Fragment editing styled text, with bold and italic buttons for the selection. setHtml
 * and getHtml convert between HTML and the styled text through android.text.Html.
 */
package com.guardian.widgets.richtext;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class RichTextFragment extends Fragment {

	private EditText editor;
	private CharSequence text = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(getActivity());
		bar.addView(styleButton("B", Typeface.BOLD));
		bar.addView(styleButton("I", Typeface.ITALIC));
		root.addView(bar);
		editor = new EditText(getActivity());
		editor.setMinLines(4);
		editor.setText(text);
		root.addView(editor);
		return root;
	}

	private Button styleButton(String label, final int style) {
		Button b = new Button(getActivity());
		b.setText(label);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int start = editor.getSelectionStart();
				int end = editor.getSelectionEnd();
				if (start < end)
					editor.getText().setSpan(new StyleSpan(style), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		});
		return b;
	}

	public void setText(CharSequence t) {
		text = t;
		if (editor != null)
			editor.setText(t);
	}

	public CharSequence getText() {
		return editor != null ? editor.getText() : text;
	}

	public void setHtml(String html) {
		setText(Html.fromHtml(html));
	}

	public String getHtml() {
		CharSequence t = getText();
		return Html.toHtml(t instanceof Editable ? (Editable) t : new SpannableStringBuilder(t));
	}
}
