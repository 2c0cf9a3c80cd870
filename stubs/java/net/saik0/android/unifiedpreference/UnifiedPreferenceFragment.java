/*
 * Stands in for UnifiedPreference's UnifiedPreferenceFragment (net.saik0.android
 * .unifiedpreference), which no registry reachable here serves. A header's fragment finds its
 * preference XML by name: the fragment's class name without "PreferenceFragment", split at its
 * capitals and joined by "_", after "pref_" (GeneralPreferenceFragment shows res/xml/pref_general,
 * ReadModesPreferenceFragment res/xml/pref_read_modes). The preferences are read and stored on
 * the activity's shared-preferences name.
 */
package net.saik0.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = ((UnifiedSherlockPreferenceActivity) getActivity()).getSharedPreferencesName();
		if (name != null) {
			getPreferenceManager().setSharedPreferencesName(name);
		}
		String base = getClass().getSimpleName().replace("PreferenceFragment", "");
		String xml = "pref" + base.replaceAll("([A-Z])", "_$1").toLowerCase();
		addPreferencesFromResource(getResources().getIdentifier(xml, "xml",
				getActivity().getPackageName()));
	}
}
