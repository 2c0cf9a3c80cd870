/*
 * Shows one stored law in a WebView, with a sliding index menu, in-page search, a full-screen
 * toggle, paragraph highlighting, comments and export. onCreate reads the Law from the intent and
 * starts a chain of background tasks. FirstTimeLawTask processes the law file when needed,
 * CreateScriptFileTask builds the shared funcs.script file when it is absent, and RefreshLawTask
 * loads the processed page, then injects colours, comments and column layout through javascript:
 * URLs. Page script calls back through the interface registered as "android": gp marks or comments
 * a paragraph, and extractContent starts an export. Marked paragraph lists, the scroll position
 * and the feature flags live in SharedPreferences keyed by the law's tempId, and results from
 * child activities return through onActivityResult.
 */
package com.evremex.vademecum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.evremex.vademecum.fragment.SlidingArticleFragment;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.TabProvider;
import com.evremex.vademecum.util.FileOperations;
import com.evremex.vademecum.util.component.ObservableWebView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Visualização dos artigos da lei.
 */
@SuppressLint("NewApi")
public class BaseLawArticleActivity extends SlidingFragmentActivity {

	private static final String TAG = BaseLawArticleActivity.class
			.getSimpleName();

	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_CHANGED = 2;

	/**
	 * Request codes that onActivityResult switches on to tell which child activity returned, and
	 * so which reload or injected script follows.
	 */
	public static final int REQUEST_CODE_EXPORT_SELECT_METHOD = 5;
	public static final int REQUEST_CODE_EXPORT = 6;
	public static final int REQUEST_CODE_COMMENT = 7;
	public static final int REQUEST_CODE_CHANGENAME = 8;
	public static final int REQUEST_CODE_CHANGELAW = 9;
	public static final int REQUEST_CODE_UPDATE = 10;

	/**
	 * An empty string means no search is active. onCreateOptionsMenu and the home button branch on
	 * it, and search("") resets it.
	 */
	protected String searchQuery = "";

	/**
	 * True only while the comment action mode is open. In that state gp opens the comment editor
	 * instead of cycling marks, and every new page picture scrolls back to the saved position.
	 */
	private boolean comment_paragraph = false;

	/**
	 * Comes from the "law" intent extra. Its tempId is part of every per-law preference key, such
	 * as "lastposition_", "name_", "fav_law_" and the marked-paragraph lists.
	 */
	protected Law law;

	private SharedPreferences prefs;

	private ProgressBar progressBar;
	private TextView progressStatus;

	private ImageButton fullScreenMode;

	public ObservableWebView lawWebView;

	private ActionMode actionModeComment;

	/**
	 * Loaded from the "last_position" preference. While it is true, the first page picture
	 * restores the saved scroll, and then it is cleared.
	 */
	private boolean first_time;

	private SlidingMenu slidingMenu;

	protected SlidingArticleFragment slidingMenuFragment;
	/**
	 * Posts hidefullScreenMode so the full-screen button disappears one second after scrolling
	 * stops.
	 */
	private Handler handlerFullScreenMode = new Handler();

	private Runnable hidefullScreenMode = new Runnable() {
		@Override
		public void run() {
			fullScreenMode.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before setContentView so the inflated views and action bar pick it up.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law);

		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);

		// With "flip_block" on, the screen is locked to its current orientation. The sensor can
		// still flip it within landscape or within portrait.
		if (prefs.getBoolean("flip_block", false)) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		
		// With "buy" set, the ad view is removed from its container before the rest of the layout
		// is used.
		if (prefs.getBoolean("buy", false)) {
			LinearLayout adscontainer = (LinearLayout) findViewById(R.id.adsContainer);
			View admobAds = findViewById(R.id.ad);
			adscontainer.removeView(admobAds);
		}
		// "read_mode" defaults to true, which keeps the screen on while reading.
		if (prefs.getBoolean("read_mode", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		
		first_time = prefs.getBoolean("last_position", true);
		
		// When the extra is missing, the activity closes at once, and the return keeps the steps
		// below, which all dereference law, from running.
		law = (Law) getIntent().getSerializableExtra("law");

		if (law == null) {
			Toast.makeText(this, "Erro ao recarregar lei", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// With tabs enabled (the default), this law is added to the list of open laws that the
		// "Leis Abertas" menu item counts.
		if(prefs.getBoolean("tabs", true))
			TabProvider.addLaw(prefs, law);

		lawWebView = (ObservableWebView) findViewById(R.id.lawWebView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		fullScreenMode = (ImageButton) findViewById(R.id.fullScreenMode);
		
		progressStatus = (TextView) findViewById(R.id.progressStatus);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		refreshTitle();

		setBehindContentView(R.layout.slidingmenu_frame);

		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		// The article count is stored as text. parseInt throws on anything that is not a decimal
		// integer.
		slidingMenuFragment = new SlidingArticleFragment(this, Integer.parseInt(law
				.getArticlecount()));
		t.replace(R.id.menu_frame, slidingMenuFragment);
		t.commit();

		// customize the SlidingMenu
		slidingMenu = this.getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// The menu opens only by dragging from the screen margin, so horizontal touches on the
		// page still reach the WebView.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		lawWebView.getSettings().setBuiltInZoomControls(true);
		lawWebView.setVisibility(View.VISIBLE);
		lawWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Passing true also drops cached disk files, so the processed page is read from storage
		// again. The no-cache headers in RefreshLawTask serve the same purpose.
		lawWebView.clearCache(true);
		// JavaScript is required because highlights, filters, comments, column layout and export
		// are all driven through javascript: URLs and the "android" interface.
		lawWebView.getSettings().setJavaScriptEnabled(true);

		lawWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Both progress views hide at 100. Below that the status shows the percentage, so
				// 42 becomes "42%".
				if (progress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
					progressStatus.setVisibility(View.INVISIBLE);
				} else
					progressStatus.setText(progress + "%");
			}
		});

		/**
		 * Este é o método que ajuda a lembrar a posição do usuário na última
		 * leitura
		 */
		lawWebView.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {

				// The scroll target comes from "lastposition_" + tempId, which defaults to 0. In
				// comment mode each redraw reapplies it, and because gp saves the position before
				// opening the editor, a reload after commenting returns to the same paragraph.
				if (first_time || comment_paragraph) {
					lawWebView.scrollTo(
							0,
							prefs.getInt("lastposition_" + law.tempId,
									0));
				}
				// Cleared after the first picture, so later redraws outside comment mode do not
				// jump back.
				first_time = false;

			}
		});

		// Page script reaches the JavaScriptInterface methods under the name "android", for
		// example android.gp(id).
		lawWebView.addJavascriptInterface(new JavaScriptInterface(),
				"android");

		// Each scroll shows the button and restarts the hide timer. Removing pending callbacks
		// first keeps only one hide queued, so the button vanishes one second after the last
		// scroll.
		lawWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
			public void onScroll(int x, int y) {
				fullScreenMode.setVisibility(View.VISIBLE);
				handlerFullScreenMode.removeCallbacks(hidefullScreenMode);
				handlerFullScreenMode.postDelayed(hidefullScreenMode, 1000);
			}
		});

		// There are three start paths. An unprocessed law runs FirstTimeLawTask, which then
		// continues the chain itself. A processed law without funcs.script runs
		// CreateScriptFileTask and then RefreshLawTask. When both files exist, RefreshLawTask runs
		// directly.
		if (!FileOperations.isLawContentProcessedAvailable(this, law)) {
			FirstTimeLawTask firstTimeLawTask = new FirstTimeLawTask();
			firstTimeLawTask.execute();
		} else {
			if (!new File(getFilesDir(), "funcs.script").exists()) {
				CreateScriptFileTask createScriptFileTask = new CreateScriptFileTask();
				createScriptFileTask.execute();
			} 
			else {
				RefreshLawTask refreshLawTask = new RefreshLawTask();
				refreshLawTask.execute();
			}
		}

		// This initial listener enters full screen. goToFullScreenMode and quitFullScreenMode then
		// swap the listener on each toggle.
		fullScreenMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFullScreenMode();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Full screen is recorded as "action bar hidden", so after a rotation
		// onRestoreInstanceState can enter it again.
		savedInstanceState.putBoolean("fullScreenMode",
				!getSupportActionBar().isShowing());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getBoolean returns false when the key is absent, so a bundle saved without it leaves
		// normal mode.
		if (savedInstanceState.getBoolean("fullScreenMode"))
			goToFullScreenMode();
	}

	/**
	 * Hides the action bar and sets the fullscreen window flag. It also swaps the button's icon
	 * and listener so the next tap calls quitFullScreenMode.
	 */
	public void goToFullScreenMode() {
		getSupportActionBar().hide();
		fullScreenMode.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_action_fullscreenoff));
		fullScreenMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quitFullScreenMode();
			}
		});
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Crouton.makeText(this,
				"Para sair do modo tela cheia, pressione voltar.", Style.INFO)
				.show();
	}

	/**
	 * Reverses goToFullScreenMode. onBackPressed also calls it while the action bar is hidden.
	 */
	public void quitFullScreenMode() {
		getSupportActionBar().show();
		fullScreenMode.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_action_fullscreen));
		fullScreenMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFullScreenMode();
			}
		});
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Builds the title from the stored custom name or, failing that, from the law number. The
	 * subtitle is cleared first so no search count or old number is left behind.
	 */
	public void refreshTitle() {
		getSupportActionBar().setSubtitle(null);
		// The name stored under "name_" + tempId goes to Law.getName. An empty result falls back
		// to the number.
		if ("".equals(law.getName(prefs.getString("name_" + law.tempId, "")))) {
			if (law.getNumber() == null || law.getNumber().length() < 1)
				setTitle("(sem nome)");
			else {
				// The number is split at its first comma. For example "Decreto 123, Anexo I" gives
				// the title "Decreto 123" and the subtitle "Anexo I". A null or empty number gives
				// "(sem nome)".
				int commaIndex = law.getNumber().indexOf(",");
				if (commaIndex >= 0) {
					setTitle(law.getNumber().substring(0, commaIndex).trim());
					getSupportActionBar().setSubtitle(
							law.getNumber().substring(commaIndex + 1).trim());
				} else
					setTitle(law.getNumber().trim());
			}
		} else {
			setTitle(law.getName(prefs.getString("name_" + law.tempId, ""))
					.trim());
			getSupportActionBar().setSubtitle(law.getNumber().trim());
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with no initial query and no app data. The query returns as
		// ACTION_SEARCH and is handled in handleIntent.
		startSearch(null, false, null, false);
		return true;
	}

	@Override
	public void onBackPressed() {
		// In full screen, back only leaves full screen. Otherwise it closes the activity as usual.
		if (getSupportActionBar().isShowing())
			super.onBackPressed();
		else
			quitFullScreenMode();
	}

	@Override
	public void onStop() {
		SharedPreferences.Editor e = prefs.edit();
		// Saves the vertical scroll when the activity stops. The picture listener in onCreate
		// restores it when the law is next opened or reloaded in comment mode.
		e.putInt("lastposition_" + law.tempId,
				lawWebView.getScrollY());
		e.commit();
		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return the search intent instead of the one that
		// started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	@SuppressLint("NewApi")
	public boolean search(String query) {
		searchQuery = query;
		setTitle("\"" + query + "\"");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_action_search_light);

		int numberFound = lawWebView.findAll(query);

		// The match count is shown only for a non-empty query, so search("") leaves the subtitle
		// unchanged until refreshTitle runs.
		if (query.length() > 0)
			getSupportActionBar().setSubtitle(
					String.valueOf(numberFound) + " ocorrências encontradas");

		invalidateOptionsMenu();

		// Mostra os destaques da busca pelo método interno do WebView
		try {
			// getDeclaredMethods includes non-public methods, so setFindIsUp is found by name,
			// made accessible and called with true. Any exception is ignored, and the return value
			// stays true whether or not the method exists.
			Method m[] = WebView.class.getDeclaredMethods();
			for (Method mm : m) {
				if (mm.getName().equals("setFindIsUp")) {
					mm.setAccessible(true);
					mm.invoke(lawWebView, true);
					return true;
				}
			}
		} catch (Exception ignored) {
		}
		return true;
	}

	/**
	 * Action codes 11 to 15 each show a toast and build one javascript: call that the page runs.
	 * Code 11 calls showAllParagraphs, and the others call showParagraphs with quoted paragraph
	 * ids.
	 */
	public void filter(int action) {

		// Colour-1 marks are stored under Long.toString(tempId) and colour-2 marks under the same
		// key plus "_super", as comma-separated ids. split drops trailing empty strings, so "3,7,"
		// gives ["3","7"], but "" gives [""], which the length checks below skip.
		String favsStringSplitted[] = prefs
				.getString(Long.toString(law.tempId), "")
				.split(",");

		String superfavsStringSplitted[] = prefs
				.getString(
						Long.toString(law.tempId) + "_super",
						"").split(",");

		StringBuilder code = new StringBuilder("javascript:");
		switch (action) {
		case 11:
			Toast.makeText(this, "Mostrando todos os parágrafos...",
					Toast.LENGTH_SHORT).show();
			code.append("showAllParagraphs();");
			break;
		case 12:
			Toast.makeText(this, "Mostrando parágrafos marcados...",
					Toast.LENGTH_SHORT).show();
			// Both lists are joined for the "all marked" view. gp moves an id from one list to the
			// other, so the same id is not expected in both.
			String allFavs[] = new String[favsStringSplitted.length
					+ superfavsStringSplitted.length];
			try {
			System.arraycopy(favsStringSplitted, 0, allFavs, 0,
					favsStringSplitted.length);
			System.arraycopy(superfavsStringSplitted, 0, allFavs,
					favsStringSplitted.length, superfavsStringSplitted.length);
			}
			catch (Exception e)
			{
				// ignored
			}
			code.append("showParagraphs(");
			for (int x = 0; x < allFavs.length; x++) {
				if (allFavs[x] != null && allFavs[x].length() > 0) {
					code.append("'" + escapeJs(allFavs[x]) + "'");
					// A comma is added after every non-empty entry except the one at the last
					// index; an empty last entry leaves one behind, dropped below.
					if (x != allFavs.length - 1)
						code.append(",");
				}
			}
			// For example, colour-1 ["3"] and colour-2 [""] give allFavs ["3",""]. "'3'," is
			// appended, the empty last entry adds nothing, and removing the trailing comma gives
			// showParagraphs('3');.
			if (code.charAt(code.length() - 1) == ',')
				code.deleteCharAt(code.length() - 1);
			code.append(");");
			break;
		case 13:
			Toast.makeText(this, "Mostrando parágrafos com a cor 1...",
					Toast.LENGTH_SHORT).show();
			code.append("showParagraphs(");
			for (int x = 0; x < favsStringSplitted.length; x++) {
				if (favsStringSplitted[x] != null
						&& favsStringSplitted[x].length() > 0) {
					code.append("'" + escapeJs(favsStringSplitted[x]) + "'");
					if (x != favsStringSplitted.length - 1)
						code.append(",");
				}
			}
			code.append(");");
			break;
		case 14:
			Toast.makeText(this, "Mostrando parágrafos com a cor 2...",
					Toast.LENGTH_SHORT).show();
			code.append("showParagraphs(");
			for (int x = 0; x < superfavsStringSplitted.length; x++) {
				if (superfavsStringSplitted[x] != null
						&& superfavsStringSplitted[x].length() > 0) {
					code.append("'" + escapeJs(superfavsStringSplitted[x]) + "'");
					if (x != superfavsStringSplitted.length - 1)
						code.append(",");
				}
			}
			code.append(");");
			break;
		case 15:
			Toast.makeText(this, "Mostrando parágrafos comentados...",
					Toast.LENGTH_SHORT).show();
			// The comment map's keys are paragraph ids. A comma is added only when another entry
			// follows, and an empty map yields showParagraphs();.
			Map<String, String> comments = new HashMap<String, String>();
			FileOperations.populateComments(this, law, comments);
			Iterator<Entry<String, String>> i = comments.entrySet().iterator();
			code.append("showParagraphs(");
			while (i.hasNext()) {
				Map.Entry<String, String> next = i.next();
				code.append("'" + escapeJs(next.getKey()) + "'");
				if (i.hasNext())
					code.append(",");
			}
			code.append(");");
			break;
		// For any other code, the URL stays "javascript:" with no statement.
		default:
			// do nothing
		}

		lawWebView.loadUrl(code.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (searchQuery.equals("")) {
			// Normal mode shows "Índice", which toggles the sliding index, and "Leis Abertas" when
			// tabs are on. Search mode shows previous, next and cancel instead. Each listener
			// returns false, so the click is still passed on to onOptionsItemSelected.
			menu.add(Menu.NONE, Menu.NONE, 2, "Índice")
					.setIcon(R.drawable.ic_action_list)
					.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							toggle();
							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
					

			if (prefs.getBoolean("tabs", true))
			{
				MenuItem m = menu.add(Menu.NONE, Menu.NONE, 1, "Leis Abertas");
				m.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent tabIntent = new Intent(
								BaseLawArticleActivity.this, TabActivity.class);
						Bundle bundle = new Bundle();
						// The current law's id goes to TabActivity. A RESULT_OK reply under
						// REQUEST_CODE_CHANGELAW then closes this activity.
						bundle.putLong("actual_law_id", law.tempId);
						tabIntent.putExtras(bundle);
						startActivityForResult(tabIntent,
								REQUEST_CODE_CHANGELAW);
						return false;
					}
				});
				
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				// The icon shows the number of open laws: 3 open laws give ic_action_tab3. Zero,
				// or any count above 9, falls to the default ic_action_tab9p.
				switch (TabProvider.getIds(prefs).size()) {
				case 1:
					m.setIcon(R.drawable.ic_action_tab1);
					break;
				case 2:
					m.setIcon(R.drawable.ic_action_tab2);
					break;
				case 3:
					m.setIcon(R.drawable.ic_action_tab3);
					break;
				case 4:
					m.setIcon(R.drawable.ic_action_tab4);
					break;
				case 5:
					m.setIcon(R.drawable.ic_action_tab5);
					break;
				case 6:
					m.setIcon(R.drawable.ic_action_tab6);
					break;
				case 7:
					m.setIcon(R.drawable.ic_action_tab7);
					break;
				case 8:
					m.setIcon(R.drawable.ic_action_tab8);
					break;
				case 9:
					m.setIcon(R.drawable.ic_action_tab9);
					break;
				default:
					m.setIcon(R.drawable.ic_action_tab9p);
					break;
				}
			}
					
		} else {
			menu.add(Menu.NONE, Menu.NONE, 1, "anterior")
					.setIcon(R.drawable.ic_action_left)
					.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							lawWebView.findNext(false);
							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, Menu.NONE, 2, "próxima")
					.setIcon(R.drawable.ic_action_right)
					.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							lawWebView.findNext(true);
							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, Menu.NONE, 3, "cancelar")
					.setIcon(R.drawable.ic_action_cancel)
					.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Cancel clears the search, hides the home icon again and rebuilds the
							// title, replacing the quoted query that search set.
							search("");
							getSupportActionBar().setDisplayShowHomeEnabled(
									false);
							refreshTitle();
							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Toggles the "fav_law_" + tempId flag. Both branches also set "preferencesChanged" to true
	 * before a single commit.
	 */
	public void favorite() {
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.getBoolean("fav_law_" + law.tempId,
				false)) {
			Crouton.makeText(this, "Lei adicionada na lista de favoritos!",
					Style.INFO).show();
			editor.putBoolean("fav_law_"
					+ law.tempId, true);
			editor.putBoolean("preferencesChanged", true);
		} else {
			Crouton.makeText(this, "Lei removida da lista de favoritos!",
					Style.ALERT).show();
			editor.putBoolean("fav_law_"
					+ law.tempId, false);
			editor.putBoolean("preferencesChanged", true);
		}
		editor.commit();
	}

	public void startActionModeComment() {
		// Opening the mode runs ActionModeComment.onCreateActionMode, which turns
		// comment_paragraph on until the mode is destroyed.
		actionModeComment = startActionMode(new ActionModeComment());
	}

	private final class ActionModeComment implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			comment_paragraph = true;
			// The disabled item only works as a label and can never be picked.
			menu.add("comentando parágrafos...").setEnabled(false)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Crouton.makeText(BaseLawArticleActivity.this,
					"Clique no parágrafo para adicionar um comentário.",
					Style.INFO).show();
			// Returning false reports that the menu was not changed. The hint crouton is shown
			// each time the mode is prepared.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode returns paragraph taps to cycling marks and stops the scroll
			// restore on redraw.
			comment_paragraph = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes the activity when no search is active. During a search it only leaves
			// search mode and restores the title.
			if (searchQuery.equals(""))
				finish();
			else {
				search("");
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				refreshTitle();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_EXPORT_SELECT_METHOD:
			// The result chooses text or HTML export, with or without highlights. The script then
			// calls extractContent through the "android" interface, which opens
			// ExportLawActivity. Every result except RESULT_CANCEL shows the waiting message.
			if (resultCode == ExportLawActivity.RESULT_HTML_HIGH)
				lawWebView
						.loadUrl("javascript:(function(){javascript:extractHtmlContentWithHigh();})()");
			else if (resultCode == ExportLawActivity.RESULT_TEXTONLY_HIGH)
				lawWebView
						.loadUrl("javascript:(function(){javascript:extractTextContentWithHigh();})()");
			else if (resultCode == ExportLawActivity.RESULT_HTML)
				lawWebView
						.loadUrl("javascript:(function(){javascript:extractHtmlContent();})()");
			else if (resultCode == ExportLawActivity.RESULT_TEXTONLY)
				lawWebView
						.loadUrl("javascript:(function(){javascript:extractTextContent();})()");

			if (resultCode != ExportLawActivity.RESULT_CANCEL)
				Crouton.makeText(this, "Preparando lei, aguarde...", Style.INFO)
						.show();

			break;
		// Any return from the export screen reloads the law, whatever its result code.
		case REQUEST_CODE_EXPORT:
			Toast.makeText(this, "Aguarde, atualizando lei.", Toast.LENGTH_SHORT)
					.show();
			RefreshLawTask refreshLawTask = new RefreshLawTask();
			refreshLawTask.execute();
			break;
		case REQUEST_CODE_COMMENT:
			// An edited or removed comment reloads the whole law. A new comment is injected into
			// the page without a reload, and missing extras fall back to a reload.
			if (resultCode == CommentParagraphActivity.RESULT_EDITCOMMENT) {
				Toast.makeText(this,
						"Editando comentário e carregando lei novamente...",
						Toast.LENGTH_SHORT).show();
				refreshLawTask = new RefreshLawTask();
				refreshLawTask.execute();
			} else if (resultCode == CommentParagraphActivity.RESULT_REMOVECOMMENT) {
				Toast.makeText(this,
						"Removendo comentário e carregando lei novamente...",
						Toast.LENGTH_SHORT).show();
				refreshLawTask = new RefreshLawTask();
				refreshLawTask.execute();
			} else if (resultCode == CommentParagraphActivity.RESULT_NEWCOMMENT) {
				// A new comment is injected only with a non-empty paragraph id and a non-null
				// comment. For example, paragraph "12" with the text it's becomes comment('12',
				// 'it\'s').
				if (data.getStringExtra("paragraph") != null
						&& data.getStringExtra("paragraph").length() > 0
						&& data.getStringExtra("comment") != null) {
					Toast.makeText(this, "Inserindo novo comentário...",
							Toast.LENGTH_SHORT).show();
					StringBuilder script = new StringBuilder();
					script.append("javascript:");
					script.append("(\t");
					script.append("function()");
					script.append("{ ");
					script.append("\t\t\tcomment('" + escapeJs(data.getStringExtra("paragraph")) + "', '"
							+ escapeJs(data.getStringExtra("comment")) + "');");
					script.append("\t})()");
					lawWebView.loadUrl(script.toString());
				} else {
					Toast.makeText(this,
							"Erro ao inserir novo comentário. Carregando lei novamente...",
							Toast.LENGTH_SHORT).show();
					refreshLawTask = new RefreshLawTask();
					refreshLawTask.execute();
				}
			}
			break;
		case REQUEST_CODE_CHANGENAME:
			// The title is rebuilt from the newly stored name, and "preferencesChanged" is set.
			refreshTitle();
			prefs.edit().putBoolean("preferencesChanged", true).commit();
			break;
		case REQUEST_CODE_CHANGELAW:
			// Any result other than RESULT_OK rebuilds the menu, so the open-laws icon matches the
			// current tab count.
			if (resultCode == Activity.RESULT_OK)
				finish();
			else
				supportInvalidateOptionsMenu();
			break;
		case REQUEST_CODE_UPDATE:
			// A deleted law closes the activity. An updated one is processed again from the start.
			if (resultCode == UpdateLawActivity.RESULT_DELETED)
				finish();
			else if (resultCode == UpdateLawActivity.RESULT_UPDATED) {
				FirstTimeLawTask firstTimeLawTask = new FirstTimeLawTask();
				firstTimeLawTask.execute();
			}
		}
	}

	/**
	 * Runs the first-time processing of the law file off the UI thread behind a progress dialog.
	 * On success it continues the same chain as onCreate; on failure it explains the problem and
	 * closes.
	 */
	public class FirstTimeLawTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(
				BaseLawArticleActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Processando lei pela primeira vez...");
			// The dialog is not shown when the activity is already finishing, so it is never
			// attached to a closing window.
			if (!isFinishing())
				dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Estimates the extra space needed in kB as file length × 1.5 / 1000. A 200000-byte
			// file gives 300, and a missing file has length 0, which selects the reinstall
			// message.
			long filesize = (long) (new File(getFilesDir(), law.getFilename())
					.length() * 1.5 / 1000);
			if (success == false) {
				Toast.makeText(BaseLawArticleActivity.this,
						"Ocorreu um erro ao processar lei pela primeira vez.",
						Toast.LENGTH_SHORT).show();

				if (filesize != 0) {
					Toast.makeText(
							BaseLawArticleActivity.this,
							"Certifique-se que seu aparelho tenha memória disponível e tente novamente.",
							Toast.LENGTH_SHORT).show();
					Toast.makeText(
							BaseLawArticleActivity.this,
							"Esta lei precisa de aproximadamente " + filesize
									+ "kB de memória adicional.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							BaseLawArticleActivity.this,
							"Certifique-se que seu aparelho tenha memória disponível, reinstale a lei e tente novamente.",
							Toast.LENGTH_SHORT).show();
				}

				finish();
			} else {
				if (!new File(getFilesDir(), "funcs.script").exists()) {
					CreateScriptFileTask createScriptFileTask = new CreateScriptFileTask();
					createScriptFileTask.execute();
				} 
				else {
					RefreshLawTask refreshLawTask = new RefreshLawTask();
					refreshLawTask.execute();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Any exception during processing is reported as false, which leads to the error
				// toasts and finish().
				return FileOperations.createFileForFirstTime(
						BaseLawArticleActivity.this, law);
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Writes funcs.script from the current display preferences, then loads the law. On failure it
	 * only shows toasts and does not close, so no page is loaded.
	 */
	public class CreateScriptFileTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(
				BaseLawArticleActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Recriando cores...");
			if (!isFinishing())
				dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success == true) {
				RefreshLawTask refreshLawTask = new RefreshLawTask();
				refreshLawTask.execute();
			} else {
				Toast.makeText(
						BaseLawArticleActivity.this,
						"Ocorreu um erro ao recriar as configurações de cores de marcação.",
						Toast.LENGTH_SHORT).show();
				Toast.makeText(
						BaseLawArticleActivity.this,
						"Certifique-se que seu aparelho tenha 5kB de memória disponível e tente novamente.",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// The defaults are "lime" and "yellow" for the two highlight colours, highlighting
				// and justify on, night mode off, and black background with white text for night
				// mode.
				return FileOperations.createScriptForFirstTime(
						BaseLawArticleActivity.this, prefs.getString(
								"highlight_color1", "lime"), prefs.getString(
								"highlight_color2", "yellow"), prefs.getBoolean(
								"hightlight", true), prefs.getBoolean("night_mode", false), prefs.getBoolean("justify_mode", true), prefs.getInt("night_color_back", Color.BLACK), prefs.getInt("night_color_font", Color.WHITE));
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Loads the processed page and decorates it once it finishes. The mark sets are filled in the
	 * background, while the comments, WebViewClient and load run on the UI thread. A true result
	 * only means the UI work was queued.
	 */
	public class RefreshLawTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(
				BaseLawArticleActivity.this);
		private Set<String> favs = new HashSet<String>();
		private Set<String> superfavs = new HashSet<String>();
		private Map<String, String> comments = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Carregando lei...");
			if (!isFinishing())
				dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success == false) {
				Toast.makeText(BaseLawArticleActivity.this,
						"Ocorreu um erro ao ler a lei.", Toast.LENGTH_SHORT)
						.show();
				Toast.makeText(
						BaseLawArticleActivity.this,
						"Caso o erro persista, atualize a lei e tente novamente.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {

				// Empty strings from split are kept in the sets. The onPageFinished loops skip
				// them.
				String favsStringSplitted[] = prefs.getString(
						Long.toString(law.tempId), "").split(",");
				for (String s : favsStringSplitted)
					favs.add(s);

				String superfavsStringSplitted[] = prefs.getString(
						Long.toString(law.tempId) + "_super",
						"").split(",");
				for (String s : superfavsStringSplitted)
					superfavs.add(s);

				// The WebView is touched only from the UI thread. The comments map is filled there
				// too, before onPageFinished reads it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FileOperations.populateComments(
								BaseLawArticleActivity.this, law, comments);
						// The processed copy sits in the files directory under the law's filename
						// with a "__" prefix.
						File newFile = new File(getFilesDir(), "__"
								+ law.getFilename());
						if (newFile.exists()) {

							// A new client is set on each refresh. It replaces the previous one,
							// so only the latest mark sets and comments are injected.
							lawWebView.setWebViewClient(new WebViewClient() {
								long start = 0;
								long end = 0;

								public void onReceivedError(WebView view,
										int errorCode, String description,
										String failingUrl) {

								}

								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {
									super.onPageStarted(view, url, favicon);
									start = System.currentTimeMillis();
								}

								// Every navigation is intercepted and returns true, so the WebView
								// never leaves the law page. A link opens ExternalLinkActivity
								// only when "external_link" is on, and otherwise does nothing.
								public boolean shouldOverrideUrlLoading(
										WebView view, final String url) {
									if (prefs.getBoolean("external_link", true)) {
										openExternalLink(url);
									}
									return true;
								}
								
								public void onPageFinished(WebView view,
										String url) {
									super.onPageFinished(view, url);

									// Builds one script that sets the background of each marked
									// paragraph by element id. Colour-2 entries are appended after
									// colour-1, so an id in both ends up with colour 2.
									StringBuilder code = new StringBuilder(
											"javascript:");

									if (prefs.getBoolean("hightlight", true))
									{
										Iterator<String> i = favs.iterator();
										while (i.hasNext()) {
											String paragraph = i.next();
											if (!paragraph.equals(""))
												code.append("document.getElementById("
														+ paragraph
														+ ").style.backgroundColor = '"
														+ prefs.getString(
																"highlight_color1",
																"lime") + "';");
										}

										i = superfavs.iterator();
										while (i.hasNext()) {
											String paragraph = i.next();
											if (!paragraph.equals(""))
												code.append("document.getElementById("
														+ paragraph
														+ ").style.backgroundColor = '"
														+ prefs.getString(
																"highlight_color2",
																"yellow") + "';");
										}
									}
									// This URL is loaded even with highlighting off, when it holds
									// only "javascript:".
									lawWebView.loadUrl(code.toString());

									code = new StringBuilder("javascript:");

									if (prefs.getBoolean("comment_paragraph", true)) {
										Iterator<Entry<String, String>> i = comments
												.entrySet().iterator();
										while (i.hasNext()) {
											Map.Entry<String, String> next = i
													.next();
											// Each comment is injected with both its id and its
											// text escaped into single-quoted literals.
											code.append("comment('"
													+ escapeJs(next.getKey()) + "', '"
													+ escapeJs(next.getValue()) + "');");
										}
										lawWebView.loadUrl(code.toString());
									}
									
									if (prefs.getBoolean("horizontal_scroll", false))
									{										
										// The column count comes from a string preference, "2" by
										// default. The body is sized to 95% of the viewport and
										// split into columns, so 2 columns get a column width of
										// '200%'.
										int columnCount = Integer.parseInt(prefs.getString("horizontal_scroll_size", "2"));
										int columnWidth = 100 * columnCount;
										String js = "var d = document.getElementsByTagName('body')[0];"
												+ "d.style.height= Math.floor(window.innerHeight*(0.95))+'px';"
												+ "d.style.width= Math.floor(window.innerWidth*(0.95))+'px';"
												+ "d.style.WebkitColumnCount="+columnCount+";"
												+ "d.style.WebkitColumnWidth='"+columnWidth+"%';";		
										lawWebView
												.loadUrl("javascript:(function(){"+js+"})()");
									}
									end = System.currentTimeMillis();									
								}
							});
							// The no-cache headers are sent with this file load, alongside the
							// clearCache(true) call in onCreate.
							Map<String, String> noCacheHeaders = new HashMap<String, String>(
									2);
							noCacheHeaders.put("Pragma", "no-cache");
							noCacheHeaders.put("Cache-Control", "no-cache");

							lawWebView.loadUrl("file:///"
									+ newFile.getAbsolutePath(),
									noCacheHeaders);
						} else {
							// When the processed file is missing, an inline message page is shown
							// in place of the law.
							lawWebView.loadDataWithBaseURL("", law.getNumber()
									+ " indisponível. Ocorreu um problema ao processar a lei. Tente reinstalar a lei.", "text/html", "UTF-8", "");
						}

					}
				});
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Methods called by page script through the "android" name. The Handler is created with the
	 * interface in onCreate on the UI thread, so every posted Runnable runs there.
	 */
	public class JavaScriptInterface {
		private Handler javaHandler = new Handler();

		@JavascriptInterface
		public void extractContent(final String htmlContent) {
			javaHandler.post(new Runnable() {
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putSerializable("law", getLaw());
					FileOperations.createTempExportFile(
							BaseLawArticleActivity.this, htmlContent);
					Intent exportIntent = new Intent(
							BaseLawArticleActivity.this,
							ExportLawActivity.class);
					exportIntent.putExtras(bundle);
					startActivityForResult(exportIntent, REQUEST_CODE_EXPORT);
				}
			});
		}

		// Chamado ao clicar em um parágrafo: abre o comentário ou alterna a
		// marcação do parágrafo
		@JavascriptInterface
		public void gp(final String paragraph) {
			javaHandler.post(new Runnable() {
				public void run() {
					SharedPreferences.Editor e = prefs.edit();
					if (comment_paragraph) {
						// The scroll is saved before the editor opens. While comment mode is on, a
						// reload scrolls back to this position.
						e.putInt("lastposition_" + law.tempId,
								lawWebView.getScrollY());
						Intent commentParagraphIntent = new Intent(
								BaseLawArticleActivity.this,
								CommentParagraphActivity.class);
						commentParagraphIntent.putExtra("paragraph", paragraph);
						commentParagraphIntent.putExtra("filename",
								law.getFilename());
						startActivityForResult(commentParagraphIntent,
								REQUEST_CODE_COMMENT);
					} else if (prefs.getBoolean("hightlight", true)) {

						Set<String> favs = new HashSet<String>();
						String favsStringSplitted[] = prefs.getString(
								Long.toString(law.tempId), "")
								.split(",");
						for (String s : favsStringSplitted)
							favs.add(s);

						Set<String> superfavs = new HashSet<String>();
						String superfavsStringSplitted[] = prefs.getString(
								Long.toString(law.tempId) + "_super",
								"").split(",");
						for (String s : superfavsStringSplitted)
							superfavs.add(s);

						if (favs.contains(paragraph)) {
							favs.remove(paragraph);
							superfavs.add(paragraph);
						} else if (superfavs.contains(paragraph)) {
							superfavs.remove(paragraph);
						} else
							favs.add(paragraph);

						// Lists are written back as "a,b," with a trailing comma, in HashSet
						// order. filter and RefreshLawTask read both forms the same way.
						StringBuilder sb_favs = new StringBuilder();
						for (String x : favs) {							
							sb_favs.append(x + ",");
						}

						StringBuilder sb_superfavs = new StringBuilder();
						for (String x : superfavs) {
							sb_superfavs.append(x + ",");
						}

						e.putString(Long.toString(law.tempId),
								sb_favs.toString());
						e.putString(Long.toString(law.tempId) + "_super",
								sb_superfavs.toString());
					}
					// When neither comment mode nor highlighting is on, the commit has nothing to
					// write.
					e.commit();
				}
			});
		}

	}

	public void openExternalLink(String url)
	{
		Intent externalLink = new Intent(BaseLawArticleActivity.this,
				ExternalLinkActivity.class);
		externalLink.putExtra("url", url);
		startActivity(externalLink);
	}
	
	/**
	 * Escapes a value for a single-quoted JavaScript literal inside a javascript: URL.
	 * String.valueOf turns null into "null". For example a'b\c becomes a\'b\\c.
	 */
	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// '%' becomes \x25 so the URL holds no percent sequence. '<' and '>' become hex
			// escapes so no literal tag appears. U+2028 and U+2029 count as line terminators in
			// older JavaScript and would otherwise end the literal.
			case '%': sb.append("\\x25"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public Law getLaw() {
		return law;
	}

}
