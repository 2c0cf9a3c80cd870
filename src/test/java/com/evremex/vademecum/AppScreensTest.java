/*
 * Robolectric tests that drive the app's activities as a user would, through launches, clicks and
 * back presses. They check the results in the shared "leidebolso" preferences, in the files folder
 * and in the backup zip. The helpers at the bottom build each screen: start() runs the start
 * screen, main() opens a fresh main list, seenDialogs() skips the first-run dialogs, and install()
 * installs a law's file. BillingService's paid switch is reset after every test.
 */
package com.evremex.vademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.evremex.vademecum.adapter.LawListAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.BackupAgent;
import com.evremex.vademecum.util.FileOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;

/** The app's screens around the reader and the update center. */
@RunWith(VademecumRunner.class)
public class AppScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the activities open, so tests can seed and read their state
	 * directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("leidebolso", 0);
	private final File files = app.getFilesDir();

	@After
	public void unpaid() {
		// The paid switch is static, so it is turned off after each test to keep later tests from
		// buying.
		BillingService.setPaid(false);
	}

	@Test
	public void firstRunRegistrationSendsAndSaves() throws Exception {
		MainActivity m = start().get();
		// Without "registered", the first thing the main list starts is the registration screen.
		RegisterActivity r = (RegisterActivity) TestSupport.launch(TestSupport.nextStarted(m)).get();
		((EditText) r.findViewById(R.id.nameEditText)).setText("Ana Souza");
		((EditText) r.findViewById(R.id.emailEditText)).setText("ana@exemplo.com.br");
		r.findViewById(R.id.sendButton).performClick();
		TestSupport.settle();
		assertTrue(r.isFinishing());
		assertTrue(prefs.getBoolean("registered", false));
		assertEquals("Ana Souza", prefs.getString("name", null));
		assertEquals("ana@exemplo.com.br", prefs.getString("email", null));
	}

	@Test
	public void whatsNewOncePerVersionWithFiveCreditsThenTheOffer() throws Exception {
		// Registered but without "changelog_2", so the main list grants credits and starts what's
		// new.
		prefs.edit().putBoolean("registered", true).commit();
		MainActivity m = start().get();
		Intent news = TestSupport.nextStarted(m);
		// 25 is five more than the 20 the offer screen shows when no credits are stored.
		assertEquals(25, prefs.getInt("credits", 0));
		ChangeLogActivity c = (ChangeLogActivity) TestSupport.launch(news).get();
		assertEquals("Novidades da versão 2.0", ((TextView) c.findViewById(R.id.textVersion)).getText().toString());
		c.findViewById(R.id.closeButton).performClick();
		assertTrue(c.isFinishing());

		// The next main list, with what's new already seen, starts the Passe Livre offer.
		Intent offer = TestSupport.nextStarted(main());
		assertEquals(BuyActivity.class.getName(), offer.getComponent().getClassName());
		BuyActivity b = (BuyActivity) TestSupport.launch(offer).get();
		assertEquals("Créditos restantes: 25", ((TextView) b.findViewById(R.id.textCredits)).getText().toString());

		// A third main list starts nothing and leaves the credits as they were, so the grant
		// happens once per version, not once per launch.
		assertNull(launchedClass(main()));
		assertEquals(25, prefs.getInt("credits", 0));
	}

	@Test
	public void mainListShowsInstalledLawsAndOpensOne() throws Exception {
		// With the dialogs seen, the main list opens alone and shows the empty-state instructions
		// and image.
		seenDialogs();
		ActivityController<MainActivity> c = start();
		MainActivity m = c.get();
		assertEquals("Nenhuma lei encontrada. Acesse a Central de Atualizações para instalar suas leis!", instructions(m));
		assertEquals(View.VISIBLE, m.findViewById(R.id.instructionsImage).getVisibility());

		install(law(m, 2));
		install(law(m, 1));
		install(personal(m));
		// Pausing and resuming makes the list load the newly installed laws.
		c.pause().resume();
		TestSupport.settle();

		// Installed out of order but listed in this order; the personal law comes last and is the
		// only row with the personalized marker.
		assertEquals(Arrays.asList("Constituição Federal", "Código Civil", "Meu Regimento"), rows(m));
		ListView l = (ListView) m.findViewById(R.id.lawsListView);
		assertEquals(View.GONE, l.getAdapter().getView(0, null, l)
				.findViewById(R.id.list_item_text_child_image_personalized).getVisibility());
		assertEquals(View.VISIBLE, l.getAdapter().getView(2, null, l)
				.findViewById(R.id.list_item_text_child_image_personalized).getVisibility());

		// Clicking the second row starts the reader with that law as a serializable "law" extra.
		shadowOf(l).performItemClick(1);
		Intent read = TestSupport.nextStarted(m);
		assertEquals(BaseLawArticleActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("codigocivil.html", ((Law) read.getSerializableExtra("law")).getFilename());
	}

	@Test
	public void settingsAreStoredAndReachTheListAndTheReader() throws Exception {
		seenDialogs();
		ActivityController<MainActivity> c = start();
		MainActivity m = c.get();
		Law cc = law(m, 2);
		install(cc);
		Intent read = new Intent(app, BaseLawArticleActivity.class).putExtra("law", cc);
		// Opening the reader writes style.css; with night mode off the file has no background
		// colour.
		TestSupport.launch(read);
		assertFalse(text(new File(files, "style.css")).contains("background-color"));

		PreferenceActivity p = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		TestSupport.settle();
		ListAdapter headers = p.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < headers.getCount(); i++)
			titles.add(((Header) headers.getItem(i)).getTitle(p.getResources()).toString());
		assertEquals(Arrays.asList("Geral", "Modos de leitura", "Informações", "Backup", "Passe Livre"), titles);

		// Header positions follow the titles above, so 1 is the reading modes.
		PreferenceFragment modes = header(1);
		clickPreference(modes, "night_mode");
		assertTrue(prefs.getBoolean("night_mode", false));
		// Pausing the settings screen must set "preferencesChanged" and leave no funcs.script
		// behind.
		settings.pause();
		assertTrue(prefs.getBoolean("preferencesChanged", false));
		assertFalse(new File(files, "funcs.script").exists());

		// a rename made meanwhile shows once the list resumes
		prefs.edit().putString("name_2", "CC").commit();
		c.pause().resume();
		TestSupport.settle();
		assertEquals(Arrays.asList("CC"), rows(m));
		TestSupport.launch(read);
		// With night mode on, the reader now writes a black background into style.css.
		assertTrue(text(new File(files, "style.css")).contains("background-color: #000000"));

		PreferenceFragment general = header(0);
		prefs.edit().putBoolean("showcase_law", true).commit();
		// The row's button must remove the stored "showcase_law" flag.
		clickRowButton(general, "showcase_again", R.id.showcaseAgainButton);
		assertFalse(prefs.contains("showcase_law"));

		PreferenceFragment backup = header(3);
		// Backup now must write laws.zip containing the installed law and stamp "last_backup".
		clickRowButton(backup, "backup_now", R.id.backupNowButton);
		assertTrue(zipEntries(new File(files, "laws.zip")).contains("codigocivil.html"));
		assertNotNull(prefs.getString("last_backup", null));
	}

	@Test
	public void exitBacksUpAndRestoreBringsItAllBack() throws Exception {
		seenDialogs();
		MainActivity m = start().get();
		install(law(m, 2));
		install(personal(m));
		// A comment file (prefix "_") must go into the backup; the processed copy (prefix "__")
		// must not.
		write(new File(files, "_codigocivil.html.comment"), "3:::<b>ver art. 5</b>\n");
		write(new File(files, "__codigocivil.html"), "<p id=\"1\">processada</p>");
		prefs.edit().putInt("times_used", 10).putBoolean("rate_ok", true).putString("tab_oppened", "2-10000-").commit();

		// The first back press does not finish the list; the second finishes it, makes the backup
		// and clears "tab_oppened".
		m.onBackPressed();
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());
		// personal.db goes into the zip next to the law files, so personal laws come back with a
		// restore.
		assertEquals(new HashSet<String>(Arrays.asList("codigocivil.html", "lei8245.html",
				"_codigocivil.html.comment", "personal.db")), zipEntries(new File(files, "laws.zip")));
		assertNotNull(prefs.getString("last_backup", null));
		assertFalse(prefs.contains("tab_oppened"));

		// a new phone: only the backup file came back
		for (String f : new String[] { "codigocivil.html", "lei8245.html", "_codigocivil.html.comment", "__codigocivil.html" })
			new File(files, f).delete();
		// Imitates a new phone: the law files, comments, processed copy and personal database are
		// all deleted.
		app.getDatabasePath("personal.db").delete();
		// Restore must extract laws.zip and delete it; the personal law is expected back after the
		// next start, with personal.db no longer in the files folder.
		restore();
		assertEquals("3:::<b>ver art. 5</b>\n", text(new File(files, "_codigocivil.html.comment")));
		assertTrue(new File(files, "codigocivil.html").exists());
		assertFalse(new File(files, "laws.zip").exists());

		MainActivity after = start().get();
		assertEquals(Arrays.asList("Código Civil", "Meu Regimento"), rows(after));
		assertFalse(new File(files, "personal.db").exists());
	}

	@Test
	public void ratePromptAfterFiveUsesElseDoubleBackExits() throws Exception {
		seenDialogs();
		// Four uses are stored before the start screen runs; after this start, back opens the rate
		// screen for a result with request code 2.
		prefs.edit().putInt("times_used", 4).commit();
		MainActivity m = start().get();
		m.onBackPressed();
		assertEquals(2, shadowOf(m).getNextStartedActivityForResult().requestCode);
		Intent rate = TestSupport.nextStarted(m);
		assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
		RateActivity r = (RateActivity) TestSupport.launch(rate).get();
		r.findViewById(R.id.rateButton).performClick();
		assertTrue(prefs.getBoolean("rate_ok", false));
		assertEquals("market://details?id=com.evremex.vademecum", TestSupport.nextStarted(r).getData().toString());
		assertTrue(r.isFinishing());
		// A cancelled result from the rate screen must finish the main list.
		shadowOf(m).receiveResult(rate, Activity.RESULT_CANCELED, null);
		assertTrue(m.isFinishing());

		// After rating, back no longer opens the prompt, and two presses are needed to exit.
		MainActivity again = main();
		again.onBackPressed();
		assertNull(TestSupport.nextStarted(again));
		assertFalse(again.isFinishing());
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void passeLivreBuysOnlyWhenPaid() throws Exception {
		seenDialogs();
		MainActivity m = start().get();
		// No credits left, which the offer screen shows as 0.
		prefs.edit().putInt("credits", 0).commit();
		BuyActivity b = (BuyActivity) TestSupport.launch(new Intent(app, BuyActivity.class)).get();
		assertEquals("Créditos restantes: 0", ((TextView) b.findViewById(R.id.textCredits)).getText().toString());
		// Not paid: the purchase fails, nothing is stored and the screen stays open.
		b.findViewById(R.id.buyButton).performClick();
		assertFalse(prefs.getBoolean("buy", false));
		assertFalse(b.isFinishing());
		Law cc = law(m, 2);

		BillingService.setPaid(true);
		b.findViewById(R.id.buyButton).performClick();
		assertTrue(prefs.getBoolean("buy", false));
		assertTrue(b.isFinishing());
		// After buying, a new main list has no ad view.
		assertNull(main().findViewById(R.id.ad));
		// With zero credits, installing must still succeed once the Passe Livre is bought.
		install(cc);
	}

	@Test
	public void surveyHelpersAndLicencesFromInfo() throws Exception {
		seenDialogs();
		start();
		PreferenceFragment info = header(2);
		Activity p = info.getActivity();

		clickPreference(info, "info_newfuncs");
		NewFuncsActivity survey = (NewFuncsActivity) TestSupport.launch(TestSupport.nextStarted(p)).get();
		survey.findViewById(R.id.radio10).performClick();
		survey.findViewById(R.id.radio43).performClick();
		survey.findViewById(R.id.sendButton).performClick();
		TestSupport.settle();
		assertTrue(survey.isFinishing());
		// The sent survey must leave 30 credits and set "newFuncs".
		assertEquals(30, prefs.getInt("credits", 0));
		assertTrue(prefs.getBoolean("newFuncs", false));
		// the survey pays once: a new Info screen no longer offers it
		assertNull(header(2).findPreference("info_newfuncs"));

		clickPreference(info, "info_helpers");
		HelpersActivity helpers = (HelpersActivity) TestSupport.launch(TestSupport.nextStarted(p)).get();
		// The helpers screen must load helpers.html from the same server folder that Server uses.
		assertEquals("http://www.vademecum-app.example/leis/helpers.html",
				shadowOf((android.webkit.WebView) helpers.findViewById(R.id.webView)).getLastLoadedUrl());
		helpers.findViewById(R.id.closeButton).performClick();
		assertTrue(helpers.isFinishing());

		clickPreference(info, "info_license");
		LicenseActivity lic = (LicenseActivity) TestSupport.launch(TestSupport.nextStarted(p)).get();
		CharSequence licences = ((TextView) lic.findViewById(R.id.licenseText)).getText();
		assertTrue(licences.toString().contains("ActionBarSherlock"));
		assertFalse(licences.toString().contains("<b>"));
		// The licence text is HTML rendered into spans, so no raw tags remain and at least one
		// bold or italic span exists.
		assertTrue(((Spanned) licences).getSpans(0, licences.length(), StyleSpan.class).length > 0);
		lic.findViewById(R.id.closeButton).performClick();
		assertTrue(lic.isFinishing());

		clickPreference(info, "info_rate");
		assertEquals(RateActivity.class.getName(), launchedClass(p));
		clickPreference(info, "info_revision");
		assertEquals(RevisionActivity.class.getName(), launchedClass(p));
		// The Passe Livre header (position 4) opens the buy screen from the settings activity.
		clickPreference(header(4), "buy_passelivre");
		assertEquals(BuyActivity.class.getName(), launchedClass(settings.get()));
	}

	@Test
	public void registrationEmptyEmailRegistersClosingDoesNot() throws Exception {
		// Closing without sending must not register.
		RegisterActivity r = (RegisterActivity) TestSupport.launch(new Intent(app, RegisterActivity.class)).get();
		r.findViewById(R.id.closeButton).performClick();
		assertTrue(r.isFinishing());
		assertFalse(prefs.getBoolean("registered", false));

		r = (RegisterActivity) TestSupport.launch(new Intent(app, RegisterActivity.class)).get();
		((EditText) r.findViewById(R.id.nameEditText)).setText("Rui");
		// A name alone is enough: the empty e-mail is stored as "" and the user is still
		// registered.
		r.findViewById(R.id.sendButton).performClick();
		TestSupport.settle();
		assertTrue(prefs.getBoolean("registered", false));
		assertEquals("", prefs.getString("email", null));
	}

	@Test
	public void mainListSortsUnnamedLastByNumberAndFavourites() throws Exception {
		seenDialogs();
		ActivityController<MainActivity> c = start();
		MainActivity m = c.get();
		install(law(m, 5));
		install(law(m, 2));
		install(personal(m));
		c.pause().resume();
		TestSupport.settle();
		// Law 5 has no name, so it sorts last and is shown by its sort number; filter 1 keeps the
		// same three rows.
		assertEquals(Arrays.asList("Código Civil", "Meu Regimento", "[9099]"), rows(m));
		filter(m, 1);
		assertEquals(Arrays.asList("Código Civil", "Meu Regimento", "[9099]"), rows(m));

		// A custom name together with "preferencesChanged" makes the reload place law 5 by its new
		// name.
		prefs.edit().putString("name_5", "Juizados Especiais").putBoolean("preferencesChanged", true).commit();
		c.pause().resume();
		TestSupport.settle();
		filter(m, 0);
		assertEquals(Arrays.asList("Código Civil", "Juizados Especiais", "Meu Regimento"), rows(m));

		filter(m, 2);
		// With no favourites, the favourites filter shows its own message and no image.
		assertEquals("Nenhuma lei marcada como favorita.", instructions(m));
		assertEquals(View.GONE, m.findViewById(R.id.instructionsImage).getVisibility());
		// Favourites are keyed "fav_law_" + id; switching to another filter and back reloads the
		// list with the two marks.
		prefs.edit().putBoolean("fav_law_10000", true).putBoolean("fav_law_5", true).commit();
		filter(m, 1);
		filter(m, 2);
		assertEquals(Arrays.asList("Meu Regimento", "Juizados Especiais"), rows(m));
	}

	@Test
	public void lawListFilterWithoutConstraintKeepsEveryLaw() throws Exception {
		// A null constraint must keep the single law instead of filtering it out.
		final LawListAdapter a = new LawListAdapter(app, new ArrayList<Law>(Arrays.asList(new Law())), null, prefs);
		final int[] count = { -1 };
		a.getFilter().filter(null, new android.widget.Filter.FilterListener() {
			public void onFilterComplete(int n) {
				count[0] = a.getCount();
			}
		});
		// Waits up to 100 settle rounds for the filter's result to arrive.
		for (int i = 0; i < 100 && count[0] < 0; i++)
			TestSupport.settle();
		assertEquals(1, count[0]);
	}

	@Test
	public void creditGrantsPerVersionAndPurchase() throws Exception {
		// A stored count of -3 must become 5 after this start.
		prefs.edit().putBoolean("registered", true).putInt("credits", -3).commit();
		start();
		assertEquals(5, prefs.getInt("credits", 0));

		// With "buy" set, the new version still shows what's new but leaves the credits at 2.
		prefs.edit().clear().putBoolean("registered", true).putBoolean("buy", true).putInt("credits", 2).commit();
		MainActivity m = main();
		assertEquals(ChangeLogActivity.class.getName(), launchedClass(m));
		assertEquals(2, prefs.getInt("credits", 0));
		assertNull(launchedClass(main()));
	}

	@Test
	public void backupZipLeavesOutProcessedCopiesAndHelperFiles() throws Exception {
		// Laws, comments of both kinds, helper files and an old zip; only the first kinds may go
		// into the new zip.
		for (String f : new String[] { "lei.html", "_lei.html.comment", "__lei.html", "__lei.html.comment",
				"funcs.script", "style.css", "map", "crash.stacktrace", "laws.zip" })
			write(new File(files, f), f);
		assertTrue(FileOperations.createBackupFile(app));
		// Processed copies such as __lei.html are left out, but their comment files are kept.
		assertEquals(new HashSet<String>(Arrays.asList("lei.html", "_lei.html.comment", "__lei.html.comment")),
				zipEntries(new File(files, "laws.zip")));
	}

	@Test
	public void exitBackupFollowsItsSettingsAndTabsStayWhenAsked() throws Exception {
		seenDialogs();
		start();
		// With these settings, the exit must write no zip, and with tabs_close_quit false it must
		// keep "tab_oppened".
		prefs.edit().putInt("times_used", 4).putString("tab_oppened", "2-").putBoolean("tabs_close_quit", false).commit();
		MainActivity m = main();
		m.onBackPressed();
		m.onBackPressed();
		assertTrue(m.isFinishing());
		assertFalse(new File(files, "laws.zip").exists());
		assertEquals("2-", prefs.getString("tab_oppened", null));

		// backup_times is stored as a string, as the settings screen stores it; with backup_test
		// off, the exit still writes no zip.
		prefs.edit().putString("backup_times", "2").putBoolean("backup_test", false).commit();
		m = main();
		m.onBackPressed();
		m.onBackPressed();
		assertFalse(new File(files, "laws.zip").exists());
	}

	@Test
	public void restoreSkipsEntriesOutsideTheFilesFolder() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "laws.zip")));
		// An entry whose path leads out of the files folder must be skipped, while the normal
		// entry beside it is still extracted.
		zip.putNextEntry(new ZipEntry("../fora.html"));
		zip.write("x".getBytes());
		zip.putNextEntry(new ZipEntry("lei.html"));
		zip.write("<p>Art. 1</p>".getBytes());
		zip.close();
		restore();
		assertTrue(new File(files, "lei.html").exists());
		assertFalse(new File(files.getParentFile(), "fora.html").exists());
	}

	@Test
	public void ratePromptThresholdAndNotNow() throws Exception {
		seenDialogs();
		start();
		prefs.edit().putInt("times_used", 4).commit();
		MainActivity m = main();
		m.onBackPressed();
		assertNull(TestSupport.nextStarted(m));
		// With "rate_never" set, even five uses open nothing on back.
		prefs.edit().putInt("times_used", 5).putBoolean("rate_never", true).commit();
		m = main();
		m.onBackPressed();
		assertNull(TestSupport.nextStarted(m));

		RateActivity r = (RateActivity) TestSupport.launch(new Intent(app, RateActivity.class)).get();
		((CheckBox) r.findViewById(R.id.rememberCheckBox)).setChecked(true);
		// With the checkbox checked, Not now must leave "rate_never" unset; a fresh screen with it
		// unchecked must set it.
		prefs.edit().remove("rate_never").commit();
		r.findViewById(R.id.notnowButton).performClick();
		assertTrue(r.isFinishing());
		assertFalse(prefs.contains("rate_never"));
		r = (RateActivity) TestSupport.launch(new Intent(app, RateActivity.class)).get();
		r.findViewById(R.id.notnowButton).performClick();
		assertTrue(prefs.getBoolean("rate_never", false));
	}

	@Test
	public void surveyOfflineOffersARetry() throws Exception {
		NewFuncsActivity s = (NewFuncsActivity) TestSupport.launch(new Intent(app, NewFuncsActivity.class)).get();
		// With no active network, send must fail, relabel its button for a retry, stay enabled and
		// grant no credits.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Button send = (Button) s.findViewById(R.id.sendButton);
		send.performClick();
		TestSupport.settle();
		assertEquals("tentar de novo", send.getText().toString());
		assertTrue(send.isEnabled());
		assertFalse(prefs.contains("credits"));
	}

	@Test
	public void settingsDefaultsAreTheCodes() throws Exception {
		// Loads each settings XML's defaults into "leidebolso", so the check below sees exactly
		// the values the XML declares.
		for (String x : new String[] { "pref_general", "pref_read_modes", "pref_backup" })
			PreferenceManager.setDefaultValues(app, "leidebolso", 0,
					app.getResources().getIdentifier(x, "xml", app.getPackageName()), true);
		String expected = "{backup_test=true, backup_times=5, comment_paragraph=true, external_link=true, "
				+ "flip_block=false, highlight_color1=lime, highlight_color2=yellow, hightlight=true, "
				+ "horizontal_scroll=false, horizontal_scroll_size=2, justify_mode=true, last_position=true, "
				+ "night_mode=false, read_mode=true, send_statistics=true, tabs=true, tabs_close_quit=true}";
		// the night colours have no setting: they keep the code's defaults
		assertEquals(expected, new java.util.TreeMap<String, Object>(prefs.getAll()).toString());
		// Highlight colours, sizes and backup_times come from string-valued preferences and must
		// be stored as strings; every other value must not be a string.
		for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet())
			assertEquals(e.getKey(), e.getKey().matches("highlight_color.|.*_size|backup_times"), e.getValue() instanceof String);
	}

	@Test
	public void oldSettingsMigrateWithTheirTypes() throws Exception {
		// Old settings sit in the default preferences file; start must move the float and the long
		// into "leidebolso", drop the string set and empty the old file.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("f", 1.5f).putLong("l", 7L)
				.putStringSet("s", new HashSet<String>(Arrays.asList("a"))).commit();
		start();
		assertEquals(1.5f, prefs.getFloat("f", 0), 0);
		assertEquals(7L, prefs.getLong("l", 0));
		assertFalse(prefs.contains("s"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
	}

	// ---- the app's own paths, shared by the tests ----

	private ActivityController<PreferenceActivity> settings;

	/** Runs the start screen (loads the law database) and returns the main list it opens. */
	private ActivityController<MainActivity> start() throws Exception {
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		TestSupport.settle();
		// The first activity the start screen starts is the main list.
		return TestSupport.launch(TestSupport.nextStarted(s));
	}

	/** A new main list; the started-activity record (a global stack here) is emptied first. */
	private MainActivity main() {
		// Drains the record so that later nextStarted calls see only what this list starts.
		while (shadowOf((android.app.Application) app).getNextStartedActivity() != null)
			;
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		return m;
	}

	/** Registered, what's new and the offer already seen: the main list opens alone. */
	private void seenDialogs() {
		prefs.edit().putBoolean("registered", true).putBoolean("changelog_2", true)
				.putBoolean("sale_birthday", true).commit();
	}

	private Law law(Activity a, long id) throws Exception {
		return new LawProvider(new AplicationDataContext(a), a).findLawById(id);
	}

	/** A personal law at the law server, as the wizard saves it. */
	private Law personal(Activity a) throws Exception {
		Law l = new Law();
		l.setName("Meu Regimento");
		l.setNumber("Regimento nº 7");
		l.setNumbertosort("7");
		l.setFile("http://www.vademecum-app.example/leis/lei8245.html");
		l.setFilename("lei8245.html");
		new LawPersonalProvider(new AplicationDataContextPersonal(a), a).insertLaw(l);
		l.tempId = l.getID();
		l.personal = true;
		return l;
	}

	/** Installs a law through UpdateLawActivity and the law server. */
	private void install(Law l) throws Exception {
		Intent i = new Intent(app, UpdateLawActivity.class).putExtra("law", l);
		UpdateLawActivity u = (UpdateLawActivity) TestSupport.launch(i).get();
		u.findViewById(R.id.installButton).performClick();
		TestSupport.settle();
		// The law's file in the files folder shows that the install worked.
		assertTrue(new File(files, l.getFilename()).exists());
	}

	private static String launchedClass(Activity from) {
		Intent i = TestSupport.nextStarted(from);
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The rows of the main list as shown: name, or "[number]" for an unnamed law. */
	private static List<String> rows(MainActivity m) {
		ListView l = (ListView) m.findViewById(R.id.lawsListView);
		List<String> names = new ArrayList<String>();
		if (l.getVisibility() != View.VISIBLE)
			return names;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			String name = ((TextView) row.findViewById(R.id.list_item_text_child)).getText().toString();
			// Unnamed laws have an empty name and are recorded as "[number]" from their sort
			// number.
			names.add(name.length() > 0 ? name : "[" + ((Law) l.getAdapter().getItem(i)).getNumbertosort() + "]");
		}
		return names;
	}

	private static String instructions(MainActivity m) {
		TextView t = (TextView) m.findViewById(R.id.instructions);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	private static void filter(MainActivity m, int position) {
		m.getSupportActionBar().setSelectedNavigationItem(position);
		TestSupport.settle();
	}

	/** Opens a settings header (position in pref_headers) and returns its fragment. */
	private PreferenceFragment header(int position) {
		settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
		PreferenceActivity p = settings.get();
		TestSupport.settle();
		shadowOf(p.getListView()).performItemClick(position);
		TestSupport.settle();
		// The opened header's fragment is taken as the first fragment of the settings activity.
		return (PreferenceFragment) p.getFragmentManager().getFragments().get(0);
	}

	private static ListView prefList(PreferenceFragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	private static int position(PreferenceFragment f, String key) {
		ListAdapter a = prefList(f).getAdapter();
		Preference p = f.findPreference(key);
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p)
				return i;
		throw new AssertionError("no preference " + key);
	}

	private static void clickPreference(PreferenceFragment f, String key) {
		shadowOf(prefList(f)).performItemClick(position(f, key));
		TestSupport.settle();
	}

	/** Clicks the button a preference row shows (its android:onClick names the activity's method). */
	private static void clickRowButton(PreferenceFragment f, String key, int button) {
		ListView l = prefList(f);
		// The row is built fresh from the adapter, and the click reaches the onClick that the
		// row's button names on the activity.
		l.getAdapter().getView(position(f, key), null, l).findViewById(button).performClick();
		TestSupport.settle();
	}

	private static Set<String> zipEntries(File zip) throws Exception {
		Set<String> names = new HashSet<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			names.add(e.getName());
		in.close();
		return names;
	}

	/** What the backup service does on a new phone: its file helper brings laws.zip back, then onRestore. */
	private void restore() throws Exception {
		BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
		File state = new File(app.getCacheDir(), "state");
		// No backup data rows are passed, with version 2 and a state file in the cache folder, so
		// only the laws.zip already in the files folder is restored.
		agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 2,
				ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
	}

	private static String text(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char, so text and write() round-trip the bytes exactly.
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	private static void write(File f, String text) throws Exception {
		java.nio.file.Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}
}
