/*
 * Binds four text fields to string keys in its page's data bundle. Each field starts with the
 * stored value. Every edit writes the whole text back and notifies the page, which passes the
 * change on to the wizard's listeners.
 */
package com.evremex.vademecum.personalized.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evremex.vademecum.R;
import com.evremex.vademecum.personalized.model.LawInfoPage;

/**
 * The law's name, full number, article count and notes, each kept in the page as it is typed.
 */
public class LawInfoFragment extends PageFragment {

	public static LawInfoFragment create(String key) {
		return withKey(new LawInfoFragment(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_law_info, container, false);
		bind((EditText) rootView.findViewById(R.id.lawInfoName), LawInfoPage.NAME_DATA_KEY);
		bind((EditText) rootView.findViewById(R.id.lawInfoNumber), LawInfoPage.NUMBER_DATA_KEY);
		bind((EditText) rootView.findViewById(R.id.lawInfoChapters), LawInfoPage.CHAPTERS_DATA_KEY);
		bind((EditText) rootView.findViewById(R.id.lawInfoInfo), LawInfoPage.INFO_DATA_KEY);
		return rootView;
	}

	private void bind(EditText field, final String dataKey) {
		// The value is set before the watcher is added, so restoring a saved value does not count
		// as an edit or notify the wizard.
		field.setText(mPage.getData().getString(dataKey));
		field.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The full text replaces the stored value on every change; an emptied field stores
				// "" rather than removing the key, and saveLaw's TextUtils.isEmpty check turns an
				// empty name into null.
				mPage.getData().putString(dataKey, s.toString());
				mPage.notifyDataChanged();
			}
		});
	}
}
