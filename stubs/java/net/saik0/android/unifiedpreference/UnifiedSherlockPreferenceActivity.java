/*
 * Stands in for UnifiedPreference's UnifiedSherlockPreferenceActivity (net.saik0.android
 * .unifiedpreference), which no registry reachable here serves. It is ABS's
 * SherlockPreferenceActivity showing the preference headers of the resource given to
 * setHeaderRes; each header names a UnifiedPreferenceFragment, which shows its preference XML on
 * the shared-preferences name given to setSharedPreferencesName (see UnifiedPreferenceFragment
 * for how a fragment finds its XML).
 */
package net.saik0.android.unifiedpreference;

import java.util.List;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {

	private int headerRes;
	private String sharedPreferencesName;

	public void setHeaderRes(int resId) {
		headerRes = resId;
	}

	public void setSharedPreferencesName(String name) {
		sharedPreferencesName = name;
	}

	public String getSharedPreferencesName() {
		return sharedPreferencesName;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(headerRes, target);
	}
}
