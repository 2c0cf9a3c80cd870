/*
 * Runs at launch as a waiting screen that prepares data before handing off to MainActivity.
 * onCreate shows the version, counts launches, builds the data contexts and starts UpdateTask
 * last, because the task reads the prefs, prefsDatabase and dataContext fields that onCreate sets.
 * In the background the task recreates the personal database if its file is missing, moves values
 * out of the default preferences file once, and, when the stored database version is below the
 * app's version code, copies saved values to new keys and updates the law database. On success the
 * new version is stored and MainActivity opens; on failure two toasts are shown, and the activity
 * finishes either way.
 */
package com.evremex.vademecum;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.FileOperations;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * Activity que inicia atualização do banco de dados e verificação de existência
 * do mesmo.
 * 
 */

public class StartActivity extends SherlockActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Created in onCreate; if that setup throws, this stays null and the later
	 * dataContext.update() call in the task throws, which the task reports as a failed update.
	 */
	private AplicationDataContext dataContext;
	private AplicationDataContextPersonal dataContextPersonal;
	private LawProvider lawProvider;
	private TextView textVersion;
	private TextView textStatus;
	private BackupManager backupManager;
	/**
	 * The "leidebolso" file, which holds usage counters, the migration flag and the string entries
	 * that the update step copies between keys.
	 */
	private SharedPreferences prefs;
	/**
	 * The "database_preferences" file; it stores only "dbversion", the app version code recorded
	 * after the last successful update.
	 */
	private SharedPreferences prefsDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window that is built from
		// it.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework rejects
		// the request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_start);

		// commit() writes to disk synchronously, so the counter values below are stored before the
		// background task starts reading this file.
		prefs = this.getSharedPreferences("leidebolso", Context.MODE_PRIVATE);
		prefsDatabase = getSharedPreferences("database_preferences",
				Context.MODE_PRIVATE);
		backupManager = new BackupManager(this);

		textVersion = (TextView) findViewById(R.id.textVersion);
		textStatus = (TextView) findViewById(R.id.textStatus);

		textVersion.setText(getVersionName());
		
		//relative loading bar starts...
		setSupportProgressBarIndeterminateVisibility(true);
		
		// Sets "count" to 0 only on the first launch, or after the key has been removed; an
		// existing value is never reset here.
		if (!prefs.contains("count")) {
			Editor e = prefs.edit();
			e.putInt("count", 0);
			e.commit();
		}

		// Increments on every launch; with no stored value the first launch writes 1.
		int timesUsed = prefs.getInt("times_used", 0);
		Editor editor = prefs.edit();
		editor.putInt("times_used", timesUsed + 1);
		editor.commit();

		// A failure in any of these steps shows a toast but does not stop the activity, so the
		// update task still runs with whichever fields were set before the exception.
		try {
			dataContext = new AplicationDataContext(StartActivity.this);
			dataContextPersonal = new AplicationDataContextPersonal(
					StartActivity.this);
			dataContext.CatSet.save();
			lawProvider = new LawProvider(dataContext, StartActivity.this);

		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(),
					"Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT)
					.show();
		}

		// Runs after the data contexts are set up and before the task starts.
		FileOperations.createMapFile(StartActivity.this);

		// Passes the installed version code, which doInBackground compares with the stored
		// "dbversion" as params[0].
		UpdateTask updateTask = new UpdateTask();
		updateTask.execute(this.getVersionCode());
	}

	/**
	 * 
	 * Tarefa para atualização do banco de dados personal (caso algum
	 * esteja faltando) e para atualização de banco de dados de leis. 
	 *
	 */

	public class UpdateTask extends AsyncTask<Integer, Void, Boolean> {

		public UpdateTask() {

		}
		

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs on the UI thread once doInBackground returns.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			Intent i = new Intent(StartActivity.this, MainActivity.class);
			// finish() only marks the activity to close after this method returns, so the
			// startActivity call below still runs.
			finish();
			if (success) {
				// "dbversion" is written only on success, so after a failed update the next launch
				// sees the old version and tries the update again.
				prefsDatabase.edit().putInt("dbversion", getVersionCode())
						.commit();
				startActivity(i);
			} else {
				// The two toasts are queued one after the other; the second, longer one asks the
				// user to check the free space on the device.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								"Erro ao atualizar banco de dados.",
								Toast.LENGTH_SHORT).show();

						Toast.makeText(
								getApplicationContext(),
								"Verifique se seu aparelho no mínimo 2 Mb de espaço disponível.",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		/**
		 * Each failure in the version-gated block is caught and turned into false. The restore and
		 * migration steps run outside that try, so an exception there is not caught here.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Two copies are checked: a backup in the app's files directory and the live database
			// in the database directory, both named "personal.db".
			File personalDbBackupFile = new File(getApplicationContext()
					.getFilesDir(), "personal.db");
			File personalDbFile = getApplicationContext().getDatabasePath(
					"personal.db");

			// Nothing is done while the live database exists. When it is missing, the restore is
			// called with false if the backup copy exists and with true if neither copy exists.
			if (!personalDbFile.exists()) {
				if (personalDbBackupFile.exists()) {
					FileOperations
							.restorePersonalDatabase(getApplicationContext(),
									false);
				} else {
					FileOperations.restorePersonalDatabase(
							getApplicationContext(), true);
				}
			}

			// The flag is written by migrateSharedPreferences itself, so the migration runs at
			// most once per install unless the flag is removed.
			if (!prefs.getBoolean("migrated_from_default", false)) {
				migrateSharedPreferences();
			}

			Boolean b;
			try {
				// With no stored value the default is 1. Example: stored 3 and version code 5
				// gives 3 < 5, so the block runs and onPostExecute stores 5. On the next launch 5
				// < 5 is false, so the block is skipped and b is still true.
				if (prefsDatabase.getInt("dbversion", 1) < params[0]) {
					// Runs before the key copying and the database update, and only when an update
					// is due.
					FileOperations.removeOldScript(StartActivity.this);
					Editor e = prefs.edit();
					// Removing both keys means any state kept under them starts over after each
					// update.
					e.remove("rate_ok");
					e.remove("rate_never");
					// Each check copies the string from the second key to the first when the first
					// is absent. Both tests read the committed file, not the pending edits, so the
					// source keys are left in place, and a put queued earlier in this pass does
					// not stop a later put to the same target. Example: with "719" and "856" both
					// present and no "1", both puts are queued and "1" ends up with the value of
					// "856".
					if (!prefs.contains("1") && prefs.contains("719")) {
						// getString throws ClassCastException when the stored value is not a
						// String; the catch below then makes the whole update report failure.
						e.putString("1", prefs.getString("719", ""));
					}
					if (!prefs.contains("1") && prefs.contains("856")) {
						e.putString("1", prefs.getString("856", ""));
					}
					if (!prefs.contains("1") && prefs.contains("857")) {
						e.putString("1", prefs.getString("857", ""));
					}
					if (!prefs.contains("54") && prefs.contains("828")) {
						e.putString("54", prefs.getString("828", ""));
					}
					if (!prefs.contains("720") && prefs.contains("793")) {
						e.putString("720", prefs.getString("793", ""));
					}
					if (!prefs.contains("645") && prefs.contains("874")) {
						e.putString("645", prefs.getString("874", ""));
					}
					if (!prefs.contains("351") && prefs.contains("797")) {
						e.putString("351", prefs.getString("797", ""));
					}
					if (!prefs.contains("693") && prefs.contains("761")) {
						e.putString("693", prefs.getString("761", ""));
					}
					if (!prefs.contains("140") && prefs.contains("219")) {
						e.putString("140", prefs.getString("219", ""));
					}
					if (!prefs.contains("485") && prefs.contains("718")) {
						e.putString("485", prefs.getString("718", ""));
					}
					if (!prefs.contains("5") && prefs.contains("909")) {
						e.putString("5", prefs.getString("909", ""));
					}
					if (!prefs.contains("40") && prefs.contains("184")) {
						e.putString("40", prefs.getString("184", ""));
					}
					// Two possible sources for "218": "39" is tried first and "908" second, so
					// when both exist the value from "908" is the one kept.
					if (!prefs.contains("218") && prefs.contains("39")) {
						e.putString("218", prefs.getString("39", ""));
					}
					if (!prefs.contains("218") && prefs.contains("908")) {
						e.putString("218", prefs.getString("908", ""));
					}
					if (!prefs.contains("876") && prefs.contains("337")) {
						e.putString("876", prefs.getString("337", ""));
					}
					if (!prefs.contains("791") && prefs.contains("38")) {
						e.putString("791", prefs.getString("38", ""));
					}
					if (!prefs.contains("905") && prefs.contains("37")) {
						e.putString("905", prefs.getString("37", ""));
					}
					if (!prefs.contains("905") && prefs.contains("131")) {
						e.putString("905", prefs.getString("131", ""));
					}
					if (!prefs.contains("732") && prefs.contains("746")) {
						e.putString("732", prefs.getString("746", ""));
					}
					if (!prefs.contains("936") && prefs.contains("640")) {
						e.putString("936", prefs.getString("640", ""));
					}
					if (!prefs.contains("525") && prefs.contains("127")) {
						e.putString("525", prefs.getString("127", ""));
					}
					if (!prefs.contains("294") && prefs.contains("690")) {
						e.putString("294", prefs.getString("690", ""));
					}
					if (!prefs.contains("216") && prefs.contains("689")) {
						e.putString("216", prefs.getString("689", ""));
					}
					if (!prefs.contains("334") && prefs.contains("789")) {
						e.putString("334", prefs.getString("789", ""));
					}
					if (!prefs.contains("556") && prefs.contains("703")) {
						e.putString("556", prefs.getString("703", ""));
					}
					if (!prefs.contains("403") && prefs.contains("774")) {
						e.putString("403", prefs.getString("774", ""));
					}
					if (!prefs.contains("116") && prefs.contains("840")) {
						e.putString("116", prefs.getString("840", ""));
					}
					if (!prefs.contains("847") && prefs.contains("935")) {
						e.putString("847", prefs.getString("935", ""));
					}
					if (!prefs.contains("290") && prefs.contains("688")) {
						e.putString("290", prefs.getString("688", ""));
					}
					if (!prefs.contains("314") && prefs.contains("427")) {
						e.putString("314", prefs.getString("427", ""));
					}
					if (!prefs.contains("526") && prefs.contains("730")) {
						e.putString("526", prefs.getString("730", ""));
					}
					if (!prefs.contains("56") && prefs.contains("672")) {
						e.putString("56", prefs.getString("672", ""));
					}
					if (!prefs.contains("289") && prefs.contains("383")) {
						e.putString("289", prefs.getString("383", ""));
					}
					if (!prefs.contains("375") && prefs.contains("901")) {
						e.putString("375", prefs.getString("901", ""));
					}
					if (!prefs.contains("285") && prefs.contains("592")) {
						e.putString("285", prefs.getString("592", ""));
					}
					if (!prefs.contains("284") && prefs.contains("501")) {
						e.putString("284", prefs.getString("501", ""));
					}
					if (!prefs.contains("34") && prefs.contains("352")) {
						e.putString("34", prefs.getString("352", ""));
					}
					if (!prefs.contains("34") && prefs.contains("788")) {
						e.putString("34", prefs.getString("788", ""));
					}
					if (!prefs.contains("845") && prefs.contains("928")) {
						e.putString("845", prefs.getString("928", ""));
					}
					if (!prefs.contains("750") && prefs.contains("929")) {
						e.putString("750", prefs.getString("929", ""));
					}
					if (!prefs.contains("330") && prefs.contains("500")) {
						e.putString("330", prefs.getString("500", ""));
					}
					if (!prefs.contains("723") && prefs.contains("860")) {
						e.putString("723", prefs.getString("860", ""));
					}
					if (!prefs.contains("723") && prefs.contains("927")) {
						e.putString("723", prefs.getString("927", ""));
					}
					if (!prefs.contains("105") && prefs.contains("524")) {
						e.putString("105", prefs.getString("524", ""));
					}
					if (!prefs.contains("80") && prefs.contains("381")) {
						e.putString("80", prefs.getString("381", ""));
					}
					if (!prefs.contains("191") && prefs.contains("457")) {
						e.putString("191", prefs.getString("457", ""));
					}
					// Four possible sources for "240"; whichever of "261", "498", "634" and "955"
					// appears last in this order and exists is the one kept.
					if (!prefs.contains("240") && prefs.contains("261")) {
						e.putString("240", prefs.getString("261", ""));
					}
					if (!prefs.contains("240") && prefs.contains("498")) {
						e.putString("240", prefs.getString("498", ""));
					}
					if (!prefs.contains("240") && prefs.contains("634")) {
						e.putString("240", prefs.getString("634", ""));
					}
					if (!prefs.contains("240") && prefs.contains("955")) {
						e.putString("240", prefs.getString("955", ""));
					}
					if (!prefs.contains("260") && prefs.contains("374")) {
						e.putString("260", prefs.getString("374", ""));
					}
					if (!prefs.contains("838") && prefs.contains("283")) {
						e.putString("838", prefs.getString("283", ""));
					}
					if (!prefs.contains("4") && prefs.contains("714")) {
						e.putString("4", prefs.getString("714", ""));
					}
					if (!prefs.contains("588") && prefs.contains("589")) {
						e.putString("588", prefs.getString("589", ""));
					}
					if (!prefs.contains("238") && prefs.contains("282")) {
						e.putString("238", prefs.getString("282", ""));
					}
					if (!prefs.contains("238") && prefs.contains("837")) {
						e.putString("238", prefs.getString("837", ""));
					}
					if (!prefs.contains("587") && prefs.contains("33")) {
						e.putString("587", prefs.getString("33", ""));
					}
					if (!prefs.contains("8") && prefs.contains("372")) {
						e.putString("8", prefs.getString("372", ""));
					}
					if (!prefs.contains("278") && prefs.contains("684")) {
						e.putString("278", prefs.getString("684", ""));
					}
					if (!prefs.contains("357") && prefs.contains("707")) {
						e.putString("357", prefs.getString("707", ""));
					}
					if (!prefs.contains("258") && prefs.contains("355")) {
						e.putString("258", prefs.getString("355", ""));
					}
					if (!prefs.contains("701") && prefs.contains("926")) {
						e.putString("701", prefs.getString("926", ""));
					}
					if (!prefs.contains("440") && prefs.contains("823")) {
						e.putString("440", prefs.getString("823", ""));
					}
					if (!prefs.contains("713") && prefs.contains("3")) {
						e.putString("713", prefs.getString("3", ""));
					}
					if (!prefs.contains("493") && prefs.contains("658")) {
						e.putString("493", prefs.getString("658", ""));
					}
					if (!prefs.contains("822") && prefs.contains("400")) {
						e.putString("822", prefs.getString("400", ""));
					}
					if (!prefs.contains("808") && prefs.contains("386")) {
						e.putString("808", prefs.getString("386", ""));
					}
					if (!prefs.contains("182") && prefs.contains("223")) {
						e.putString("182", prefs.getString("223", ""));
					}
					if (!prefs.contains("182") && prefs.contains("616")) {
						e.putString("182", prefs.getString("616", ""));
					}
					if (!prefs.contains("766") && prefs.contains("571")) {
						e.putString("766", prefs.getString("571", ""));
					}
					if (!prefs.contains("751") && prefs.contains("370")) {
						e.putString("751", prefs.getString("370", ""));
					}
					if (!prefs.contains("201") && prefs.contains("614")) {
						e.putString("201", prefs.getString("614", ""));
					}
					if (!prefs.contains("765") && prefs.contains("554")) {
						e.putString("765", prefs.getString("554", ""));
					}
					if (!prefs.contains("198") && prefs.contains("256")) {
						e.putString("198", prefs.getString("256", ""));
					}
					if (!prefs.contains("198") && prefs.contains("681")) {
						e.putString("198", prefs.getString("681", ""));
					}
					if (!prefs.contains("652") && prefs.contains("164")) {
						e.putString("652", prefs.getString("164", ""));
					}
					if (!prefs.contains("652") && prefs.contains("786")) {
						e.putString("652", prefs.getString("786", ""));
					}
					if (!prefs.contains("945") && prefs.contains("255")) {
						e.putString("945", prefs.getString("255", ""));
					}
					if (!prefs.contains("830") && prefs.contains("274")) {
						e.putString("830", prefs.getString("274", ""));
					}
					if (!prefs.contains("830") && prefs.contains("368")) {
						e.putString("830", prefs.getString("368", ""));
					}
					if (!prefs.contains("611") && prefs.contains("73")) {
						e.putString("611", prefs.getString("73", ""));
					}
					if (!prefs.contains("649") && prefs.contains("27")) {
						e.putString("649", prefs.getString("27", ""));
					}
					if (!prefs.contains("648") && prefs.contains("26")) {
						e.putString("648", prefs.getString("26", ""));
					}
					if (!prefs.contains("430") && prefs.contains("71")) {
						e.putString("430", prefs.getString("71", ""));
					}
					if (!prefs.contains("670") && prefs.contains("784")) {
						e.putString("670", prefs.getString("784", ""));
					}
					if (!prefs.contains("851") && prefs.contains("941")) {
						e.putString("851", prefs.getString("941", ""));
					}
					if (!prefs.contains("867") && prefs.contains("930")) {
						e.putString("867", prefs.getString("930", ""));
					}
					if (!prefs.contains("763") && prefs.contains("764")) {
						e.putString("763", prefs.getString("764", ""));
					}
					if (!prefs.contains("86") && prefs.contains("674")) {
						e.putString("86", prefs.getString("674", ""));
					}
					// "440" is a target above and a source here. The read uses the committed
					// value, so "77" gets the old value of "440", not the one copied from "823" in
					// this pass.
					if (!prefs.contains("77") && prefs.contains("440")) {
						e.putString("77", prefs.getString("440", ""));
					}
					if (!prefs.contains("189") && prefs.contains("807")) {
						e.putString("189", prefs.getString("807", ""));
					}
					if (!prefs.contains("438") && prefs.contains("414")) {
						e.putString("438", prefs.getString("414", ""));
					}
					if (!prefs.contains("188") && prefs.contains("653")) {
						e.putString("188", prefs.getString("653", ""));
					}
					if (!prefs.contains("556") && prefs.contains("21")) {
						e.putString("556", prefs.getString("21", ""));
					}
					if (!prefs.contains("594") && prefs.contains("687")) {
						e.putString("594", prefs.getString("687", ""));
					}
					if (!prefs.contains("183") && prefs.contains("213")) {
						e.putString("183", prefs.getString("213", ""));
					}
					if (!prefs.contains("212") && prefs.contains("322")) {
						e.putString("212", prefs.getString("322", ""));
					}
					if (!prefs.contains("633") && prefs.contains("497")) {
						e.putString("633", prefs.getString("497", ""));
					}
					if (!prefs.contains("816") && prefs.contains("542")) {
						e.putString("816", prefs.getString("542", ""));
					}
					if (!prefs.contains("13") && prefs.contains("103")) {
						e.putString("13", prefs.getString("103", ""));
					}
					if (!prefs.contains("209") && prefs.contains("783")) {
						e.putString("209", prefs.getString("783", ""));
					}
					if (!prefs.contains("12") && prefs.contains("208")) {
						e.putString("12", prefs.getString("208", ""));
					}
					if (!prefs.contains("178") && prefs.contains("207")) {
						e.putString("178", prefs.getString("207", ""));
					}
					if (!prefs.contains("740") && prefs.contains("824")) {
						e.putString("740", prefs.getString("824", ""));
					}
					if (!prefs.contains("608") && prefs.contains("609")) {
						e.putString("608", prefs.getString("609", ""));
					}
					if (!prefs.contains("7") && prefs.contains("369")) {
						e.putString("7", prefs.getString("369", ""));
					}
					if (!prefs.contains("859") && prefs.contains("711")) {
						e.putString("859", prefs.getString("711", ""));
					}
					if (!prefs.contains("132") && prefs.contains("906")) {
						e.putString("132", prefs.getString("906", ""));
					}
					if (!prefs.contains("775") && prefs.contains("904")) {
						e.putString("775", prefs.getString("904", ""));
					}
					if (!prefs.contains("445") && prefs.contains("466")) {
						e.putString("445", prefs.getString("466", ""));
					}
					if (!prefs.contains("496") && prefs.contains("742")) {
						e.putString("496", prefs.getString("742", ""));
					}
					if (!prefs.contains("741") && prefs.contains("237")) {
						e.putString("741", prefs.getString("237", ""));
					}
					if (!prefs.contains("441") && prefs.contains("259")) {
						e.putString("441", prefs.getString("259", ""));
					}
					if (!prefs.contains("736") && prefs.contains("949")) {
						e.putString("736", prefs.getString("949", ""));
					}
					if (!prefs.contains("489") && prefs.contains("171")) {
						e.putString("489", prefs.getString("171", ""));
					}
					if (!prefs.contains("871") && prefs.contains("806")) {
						e.putString("871", prefs.getString("806", ""));
					}
					if (!prefs.contains("886") && prefs.contains("411")) {
						e.putString("886", prefs.getString("411", ""));
					}
					if (!prefs.contains("376") && prefs.contains("9")) {
						e.putString("376", prefs.getString("9", ""));
					}
					if (!prefs.contains("376") && prefs.contains("931")) {
						e.putString("376", prefs.getString("931", ""));
					}

					// All queued copies and the two removals are written together, before the
					// status text changes and the database update starts.
					e.commit();
					// doInBackground runs on a worker thread and views may only be changed on the
					// UI thread, so the status text is posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							textStatus.setText("Atualizando banco de dados...");
						}
					});
					// If this throws, the copied keys are already committed but "dbversion" is not
					// updated, so the key copying runs again on the next launch; because a copy
					// only happens when the target key is absent, targets filled in this run are
					// kept.
					dataContext.update();
				}
				b = true;
			} catch (Exception e) {
				// Any exception, including a null dataContext or a non-String value under a source
				// key, leads to the failure toasts and no version update.
				b = false;
			}

			return b;
		}
	}

	/**
	 * Returns the versionName from the package info; if the lookup throws, the empty string set
	 * first is returned and the error is logged.
	 */
	public String getVersionName() {
		String v = "";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "error trying to get version name");
			Log.e(TAG, e.getMessage().toString());
		}
		return v;
	}

	/**
	 * Returns the versionCode from the package info; if the lookup throws, it falls back to 1.
	 * That equals the default used for "dbversion", so a first launch with a failed lookup skips
	 * the database update.
	 */
	public Integer getVersionCode() {
		Integer v = 1;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, "error trying to get version name");
			Log.e(TAG, e.getMessage().toString());
		}
		return v;
	}

	/**
	 * Migra as shared preferences do arquivo padrão antigo para o novo
	 * arquivo "leidebolso" e limpa o arquivo antigo.
	 */
	private void migrateSharedPreferences() {
		// The source is the default preferences file for the app context; the target is the same
		// "leidebolso" file that the prefs field reads.
		SharedPreferences settingsOld = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences settingsNew = getSharedPreferences("leidebolso",
				Context.MODE_PRIVATE);
		Editor editorNew = settingsNew.edit();
		// The entries are copied by their runtime type. Only Boolean, Float, Integer, Long and
		// String values are handled; any other type, such as a string set, is skipped without
		// error.
		Map<String, ?> all = settingsOld.getAll();
		for (Entry<String, ?> x : all.entrySet()) {
			// getClass() on a null value would throw, so this depends on getAll returning no null
			// values.
			if (x.getValue().getClass().equals(Boolean.class)) {
				editorNew.putBoolean(x.getKey(), (Boolean) x.getValue());
			} else if (x.getValue().getClass().equals(Float.class)) {
				editorNew.putFloat(x.getKey(), (Float) x.getValue());
			} else if (x.getValue().getClass().equals(Integer.class)) {
				editorNew.putInt(x.getKey(), (Integer) x.getValue());
			} else if (x.getValue().getClass().equals(Long.class)) {
				editorNew.putLong(x.getKey(), (Long) x.getValue());
			} else if (x.getValue().getClass().equals(String.class)) {
				editorNew.putString(x.getKey(), (String) x.getValue());
			}
		}
		// The flag goes into the same commit as the copied values, so values and flag are written
		// together and the check in doInBackground stops the migration from running again.
		editorNew.putBoolean("migrated_from_default", true);
		editorNew.commit();

		// The old file is cleared only after the new one has been committed, so if the copy fails
		// partway the source values are still there.
		Editor editorOld = settingsOld.edit();
		editorOld.clear();
		editorOld.commit();
	}
}
