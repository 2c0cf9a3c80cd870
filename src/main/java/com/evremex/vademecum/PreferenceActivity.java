/*
 * Hosts the app's settings screens, built from the headers in R.xml.pref_headers and bound to the
 * "leidebolso" preferences file. Nested fragments hold the general, reading, info, backup and
 * purchase sections. Layout click handlers let the user reset the tutorials, or write a backup
 * file and ask the platform to back up the app's data. Each pause sets "preferencesChanged" and
 * then calls FileOperations.removeOldScript.
 */
package com.evremex.vademecum;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.evremex.vademecum.util.FileOperations;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;
import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class PreferenceActivity extends UnifiedSherlockPreferenceActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "PreferenceActivity";
	
	private BackupManager backupManager;
	
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Headers and theme are set before super.onCreate, which builds the screen from them.
		setHeaderRes(R.xml.pref_headers);
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The preference screens write to the same "leidebolso" file that prefs reads, so values
		// saved here reach the rest of the app.
		setSharedPreferencesName("leidebolso");

	    prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		backupManager = new BackupManager(this);
		
	}
	
	/**
	 * Called from the layout with the clicked view; removing the stored "showcase_law" flag makes
	 * the tutorials appear again.
	 */
	public void showcaseAgainOnClick(View v){
		prefs.edit().remove("showcase_law").commit();
		Crouton.makeText(this, "Os tutoriais serão exibidos novamente!", Style.CONFIRM).show();
	}
	
	/**
	 * Writes the backup file first, then stores the current time as "last_backup" and calls
	 * dataChanged so BackupManager queues a backup of the app's data.
	 */
	public void scheduleNow(View v) {
		FileOperations.createBackupFile(this);
		// hh is the 12-hour clock, so the "a" marker is what separates morning from afternoon in
		// the stored text.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
		String currentDate = sdf.format(new Date());
		prefs.edit().putString("last_backup", currentDate).commit();
        backupManager.dataChanged();
        Toast.makeText(this, "Backup automático agendado! [" + currentDate + "]", Toast.LENGTH_SHORT).show();
	}

	@Override
    public void onPause() {
    	super.onPause();

    	SharedPreferences.Editor e = prefs.edit();
		// Set on every pause, whether or not any setting actually changed.
		e.putBoolean("preferencesChanged", true);
		e.commit();

		try {
	        FileOperations.removeOldScript(this);
		} catch (Exception e1) {
			return;
		}
    }
	
	
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home:
				finish();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * No overrides; the behaviour comes from UnifiedPreferenceFragment.
	 */
	public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment {
	}
	
	public static class ReadModesPreferenceFragment extends UnifiedPreferenceFragment {
	}
	
	public static class InfoPreferenceFragment extends UnifiedPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The survey pays once: after an answer is sent ("newFuncs") it is no longer offered.
			if (getActivity().getSharedPreferences("leidebolso", MODE_PRIVATE).getBoolean("newFuncs", false)) {
				getPreferenceScreen().removePreference(findPreference("info_newfuncs"));
			}
		}
	}
	
	public static class BackupPreferenceFragment extends UnifiedPreferenceFragment {
	}
	
	public static class BuyPreferenceFragment extends UnifiedPreferenceFragment {
	}

}
