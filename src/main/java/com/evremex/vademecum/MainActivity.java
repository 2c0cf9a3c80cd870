/*
 * Hosts the main screen that lists the installed laws and opens a chosen law in
 * BaseLawArticleActivity. On creation it routes the user to one of several screens depending on
 * stored preference flags: registration, the changelog with a credit bonus, or a one-time purchase
 * offer. The action bar's list spinner picks the view: by name, by number or favourites. Each
 * choice runs a FillLawsTask that reloads the built-in and personal laws when needed, sorts or
 * filters them and swaps the list adapter on the UI thread. The back key handles the rating
 * prompt, a confirm-to-exit step, automatic backups and clearing open tabs.
 */
package com.evremex.vademecum;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.evremex.vademecum.adapter.LawListAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.provider.TabProvider;
import com.evremex.vademecum.util.Cons;
import com.evremex.vademecum.util.FileOperations;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends SherlockActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Bundle key under which the spinner index is stored in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String SAVED_STATE_SPINNER_POSITION = "spinner_position";
	private static final String TAG = "MainActivity";
	/**
	 * Set by the first back press and cleared after six seconds or on onResume; only a second
	 * press while it is true runs the exit path.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	// data layer
	private AplicationDataContext dataContext;
	/**
	 * Both contexts and providers are built in onCreate; if construction throws, they stay null
	 * and only a toast reports it.
	 */
	private AplicationDataContextPersonal dataContextPersonal;

	// providers
	private LawProvider lawProvider;
	private LawPersonalProvider lawPersonalProvider;
	// view
	private LawListAdapter lawsListAdapter;
	/**
	 * Message view shared by the loading text, the error text and the two empty-list hints;
	 * FillLawsTask toggles it against lawsListView.
	 */
	private TextView instructions;
	private ImageView instructionsImage;
	private ListView lawsListView;
	// list
	public List<Law> laws = new ArrayList<Law>();
	/**
	 * Rebuilt from laws on every favourites selection, keeping each law whose "fav_law_" + tempId
	 * flag is true.
	 */
	public List<Law> favoritelaws = new ArrayList<Law>();
	// shared preferences
	private SharedPreferences prefs;

	// backup
	private BackupManager backupManager;
	/**
	 * Created here but not read in this class; onBackPressed formats its timestamp with its own
	 * pattern.
	 */
	private SimpleDateFormat formatlastBackupDate;

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState) {
		
		
		// The theme must be applied before super.onCreate and the window feature must be requested
		// before setContentView, or the progress spinner feature cannot be enabled.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		// load preferences
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		// backup
		backupManager = new BackupManager(this);
		formatlastBackupDate = new SimpleDateFormat("dd/MM/yyyy hh:mm");

		// Spinner entries come from R.array.sections; FillLawsTask handles positions 0, 1 and 2 of
		// it.
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(), R.array.sections,
				R.layout.spinner_item);
		list.setDropDownViewResource(R.layout.spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
		getSupportActionBar().setSelectedNavigationItem(0);
		try {
			dataContext = new AplicationDataContext(this);
			dataContextPersonal = new AplicationDataContextPersonal(this);
			lawProvider = new LawProvider(dataContext, this);
			lawPersonalProvider = new LawPersonalProvider(dataContextPersonal,
					this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT)
					.show();
		}
		// Users with the "buy" flag get the ad view removed from its container.
		if (this.prefs.getBoolean("buy", false)) {
			LinearLayout adscontainer = (LinearLayout) findViewById(R.id.adsContainer);
			View admobAds = findViewById(R.id.ad);
			adscontainer.removeView(admobAds);
		}
		instructions = (TextView) findViewById(R.id.instructions);
		instructionsImage = (ImageView) findViewById(R.id.instructionsImage);
		lawsListView = (ListView) findViewById(R.id.lawsListView);
		// make sure that the user registration is done
		if (!this.prefs.getBoolean("registered", false)) {
			Intent registerIntent = new Intent(MainActivity.this,
					RegisterActivity.class);
			startActivity(registerIntent);
		} else {
			// The key includes the version code, so each new version shows the changelog once; the
			// flag is committed before the screen starts, so it is not shown again.
			if (!prefs.getBoolean("changelog_" + getVersionCode(), false)) {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean(
						"changelog_" + getVersionCode(), true);
				e.commit();
				Intent changeLogIntent = new Intent(
						MainActivity.this, ChangeLogActivity.class);
				startActivity(changeLogIntent);

				// on the first run of a new version, give free points
				if (!prefs.getBoolean("buy", false)) {
					// A missing balance counts as 20. For example, no stored value gives 20 + 5 =
					// 25, and a stored -3 becomes 0 and then 5.
					int credits = prefs.getInt("credits", 20);
					// a negative balance is reset to zero
					if (credits < 0) {
						credits = 0;
					}
					credits += 5;
					prefs.edit().putInt("credits", credits).commit();
					Toast.makeText(
							this,
							"Parabéns! Por atualizar para a versão "
									+ getVersionName()
									+ ", você ganhou 5 créditos!",
									Toast.LENGTH_LONG).show();
					Toast.makeText(this,
							"Saldo atual: " + credits,
							Toast.LENGTH_SHORT).show();
				}
			} else if (!prefs.getBoolean("buy", false)
					&& !prefs.getBoolean("sale_birthday", false)) {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("sale_birthday", true);
				e.commit();
				Intent buyIntent = new Intent(MainActivity.this,
						BuyActivity.class);
				startActivity(buyIntent);
			}
		}
		lawsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter may hold laws or favoritelaws; the selected Law is passed whole as a
				// Serializable extra under "law".
				Law clicked = lawsListAdapter.getItem(position);

				if (clicked != null) {
					Intent i = new Intent(getApplicationContext(),
							BaseLawArticleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("law", clicked);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(SAVED_STATE_SPINNER_POSITION,
				getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getSupportActionBar().setSelectedNavigationItem(
				savedInstanceState.getInt(SAVED_STATE_SPINNER_POSITION));
	}

	/**
	 * A new task runs for every selection, including the selection made at startup; itemPosition
	 * picks the sort or filter in doInBackground.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		FillLawsTask fillLawsTask = new FillLawsTask();
		fillLawsTask.execute(itemPosition);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		doubleBackToExitPressedOnce = false;
		// The flag is removed before reloading, so a change triggers one refresh. The extra
		// argument 9 makes FillLawsTask re-read both providers instead of reusing laws.
		if (prefs.getBoolean("preferencesChanged", false)) {
			prefs.edit().remove("preferencesChanged").commit();
			FillLawsTask fillLawsTask = new FillLawsTask();
			fillLawsTask.execute(getSupportActionBar()
					.getSelectedNavigationIndex(), 9);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items share the id Menu.NONE and are told apart only by their listeners. The order
		// argument (1 to 3) sets their position.
		menu.add(Menu.NONE, Menu.NONE, 1, "atualizar")
				.setIcon(R.drawable.ic_action_update)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent newCentralIntent = new Intent(
								MainActivity.this, NewCentralActivity.class);
						startActivity(newCentralIntent);
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (!this.prefs.getBoolean("buy", false)) {
			// The label is picked at random from Cons.BUY_MESSAGES each time the menu is built;
			// the item is absent once "buy" is set.
			menu.add(Menu.NONE, Menu.NONE, 2, Cons.BUY_MESSAGES[new Random().nextInt(Cons.BUY_MESSAGES.length)])
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent buyIntent = new Intent(MainActivity.this,
								BuyActivity.class);
						startActivity(buyIntent);
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(Menu.NONE, Menu.NONE, 3, "opções")
				.setIcon(R.drawable.ic_action_settings)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent preferenceIntent = new Intent(
										MainActivity.this, PreferenceActivity.class);
								startActivity(preferenceIntent);
								return false;
							}
						}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// before finish, verify how many times the app was used and prompt the
		// user to rate it
		if (prefs.getInt("times_used", 0) >= 5
				&& !prefs.getBoolean("rate_ok", false)
				&& !prefs.getBoolean("rate_never", false)) {
			Intent rateIntent = new Intent(MainActivity.this,
					RateActivity.class);
			startActivityForResult(rateIntent, 2);
		} else {
			if (doubleBackToExitPressedOnce) {
				// if the user wants to create a backup before exit
				if (prefs.getBoolean("backup_test", true)
						&& prefs.getInt("times_used", 0)
								% Integer.parseInt(prefs.getString(
										"backup_times", "5")) == 0) {
					FileOperations
							.createBackupFile(this);
					String date = new SimpleDateFormat("dd/MM/yyyy hh:mm a",
							Locale.getDefault()).format(new Date());
					prefs.edit().putString("last_backup", date).commit();
					backupManager.dataChanged();
					Toast.makeText(this, "Backup automático agendado! ["
							+ date + "]", Toast.LENGTH_SHORT).show();
				}
				// if the user wants to clear tabs before exit
				if (prefs.getBoolean("tabs_close_quit", true)) {
					TabProvider.removeAllLaws(prefs);
				}
				super.onBackPressed();
			} else {
				this.doubleBackToExitPressedOnce = true;
				Crouton.makeText(MainActivity.this,
						"Pressione voltar novamente para sair.", Style.ALERT)
						.show();
				// The reset is posted to the main thread after 6000 ms, which opens the window for
				// a confirming second press.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;
					}
				}, 6000);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any cancelled result ends the activity: the request code is not checked, and tabs are
		// cleared first when "tabs_close_quit" is on. Other result codes leave the screen open.
		if (resultCode == RESULT_CANCELED) {
			if (prefs.getBoolean("tabs_close_quit", true)) {
				TabProvider.removeAllLaws(prefs);
			}
			finish();
		}
	}

	/**
	 * Takes the spinner position as its first argument and, optionally, a second value of 9 to
	 * force a reload from both providers. View changes in doInBackground are posted with
	 * runOnUiThread because that method runs off the UI thread.
	 */
	public class FillLawsTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Any exception in doInBackground produces false here, and the error text replaces the
			// list message.
			if (!success)
				instructions.setText("Erro ao carregar as leis.");
		}

		@Override
		protected Boolean doInBackground(final Integer... listtype) {
			Boolean result = false;
			try {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						lawsListView.setVisibility(View.GONE);
						instructions.setVisibility(View.VISIBLE);
						instructionsImage.setVisibility(View.GONE);
						instructions.setText("Carregando...");
					}
				});
				// check if is necessary to reload all laws
				if (laws == null || laws.isEmpty()
						|| (listtype.length > 1 && listtype[1] == 9)) {
					laws = lawProvider.getAllAvailableLawsOrderedByName();
					laws.addAll(lawPersonalProvider
							.getAllAvailableLawsOrderedByName());
				}
				// detect which filter was chosen
				switch (listtype[0]) {
				case 0:
					// Sorts by display name, which each law gets from getName with the user's
					// stored "name_" + tempId value. Empty names go last and equal each other; for
					// example, "" against "Civil" returns 1, so "Civil" comes first.
					Collections.sort(laws, new Comparator<Law>() {
						@Override
						public int compare(Law l1, Law l2) {
							return l1
									.getName(
											prefs.getString(
													"name_"
															+ l1.tempId, ""))
									.equals("") ? (l2.getName(prefs.getString(
											"name_" + l2.tempId, "")).equals("") ? 0 : 1)
									: l2.getName(
											prefs.getString(
													"name_"
															+ l2.tempId, ""))
											.equals("") ? -1
											: l1.getName(
													prefs.getString("name_"
															+ l1.tempId,
															"")).compareTo(
													l2.getName(prefs
															.getString(
																	"name_"
																			+ l2.tempId,
																	"")));
						}
					});
					lawsListAdapter = new LawListAdapter(MainActivity.this, laws,
							lawProvider, prefs);
					break;
				case 1:
					Collections.sort(laws, new Comparator<Law>() {
						@Override
						public int compare(Law l1, Law l2) {
							// Sorts by the value each law gives from getNumbertosort, in that
							// type's natural order.
							return l1
									.getNumbertosort()
									.compareTo(l2.getNumbertosort());
						}
					});
					lawsListAdapter = new LawListAdapter(MainActivity.this, laws,
							lawProvider, prefs);
					break;
				case 2:
					favoritelaws = new ArrayList<Law>();
					if (laws != null || !laws.isEmpty()) {
						for (Law l : laws) {
							if (prefs.getBoolean("fav_law_" + l.tempId,
									false)) {
								favoritelaws.add(l);
							}
						}
					}
					lawsListAdapter = new LawListAdapter(MainActivity.this,
							favoritelaws, lawProvider, prefs);
					break;
				}

				// The hint text is set first, then shown only if the list for this mode is empty.
				// The image appears only with the install hint, not with the favourites hint.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (listtype[0] == 2) {
							instructions
									.setText("Nenhuma lei marcada como favorita.");
						} else {
							instructions
									.setText("Nenhuma lei encontrada. Acesse a Central de Atualizações para instalar suas leis!");
						}
						if ((listtype[0] != 2 && laws.isEmpty())
								|| (listtype[0] == 2 && favoritelaws.isEmpty())) {
							lawsListView.setVisibility(View.GONE);
							instructions.setVisibility(View.VISIBLE);
							if (listtype[0] == 2) {
								instructionsImage.setVisibility(View.GONE);
							} else {
								instructionsImage.setVisibility(View.VISIBLE);
							}
						} else {
							lawsListView.setVisibility(View.VISIBLE);
							instructions.setVisibility(View.GONE);
							instructionsImage.setVisibility(View.GONE);
							lawsListView.setAdapter(lawsListAdapter);
						}
					}
				});
				result = true;
			} catch (Exception ex) {
				result = false;
			}
			return result;
		}
	}

	/**
	 * Falls back to 1 when the package lookup fails; onCreate builds the per-version changelog key
	 * from this value.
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
	 * Falls back to "BETA" when the lookup fails; it is used only in the update bonus toast.
	 */
	public String getVersionName() {
		String v = "BETA";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "error trying to get version name");
			Log.e(TAG, e.getMessage().toString());
		}
		return v;
	}
}
