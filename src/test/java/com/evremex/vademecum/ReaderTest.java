/*
 * Drives the law reader and the screens it launches under Robolectric. Each test starts from a
 * rebuilt law table, and most first install a law through the update center's install button.
 * Calls from the page into the app are imitated by invoking methods of the WebView's "android"
 * JavaScript interface by reflection. What the reader sends back to the page is read from the URLs
 * the recording WebView shadow keeps. Results are checked through the "leidebolso" preferences and
 * files in the app's files directory, which the reader and its child screens share. A screen
 * started for a result is launched on its own, and its result is handed back with receiveResult.
 */
package com.evremex.vademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.provider.TabProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The law reader and the screens it opens, on laws installed from the law server. */
@RunWith(VademecumRunner.class)
@Config(shadows = ReaderTest.RecordingWebView.class)
public class ReaderTest {

	/** Keeps every URL a WebView is asked to load, javascript: calls included. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * URLs in call order, duplicates kept, so a test can check both what was loaded and how
		 * many times, as the reload checks in linksOpenInTheExternalLinkScreen do.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			urls.add(url);
			// Delegating keeps the superclass's last-loaded URL current, so last() and loaded()
			// agree on the most recent load.
			super.loadUrl(url, headers);
		}
	}

	/**
	 * The full number of law 5. It appears as the subtitle once the law has a custom name, and
	 * inside the share and report texts.
	 */
	private static final String NUMBER = "Lei nº 9.099, de 26 de setembro de 1995";
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void loadLawDatabase() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("leidebolso", 0);
		// The download statistics belong to the update center's tests.
		prefs.edit().putBoolean("send_statistics", false).commit();
		// Fills the law table that findLawById in install() and the tab list read from; each test
		// gets the same rows.
		new AplicationDataContext(app).update();
	}

	/** Installs a law as the user does: the update center's install button. */
	private Law install(long id) throws Exception {
		// The looked-up Law is passed as the "law" extra, the same object the update dialog
		// receives from the center's list.
		Law law = new LawProvider(new AplicationDataContext(app), null).findLawById(id);
		UpdateLawActivity u = TestSupport.<UpdateLawActivity>launch(
				new Intent(app, UpdateLawActivity.class).putExtra("law", law)).get();
		// The click starts the download; settle lets its AsyncTask run to the end before the file
		// is checked.
		u.findViewById(R.id.installButton).performClick();
		TestSupport.settle();
		// The status text is the assertion message, so a failed install reports what the dialog
		// showed rather than just false.
		assertTrue(((TextView) u.findViewById(R.id.textStatus)).getText().toString(), new File(app.getFilesDir(), law.getFilename()).exists());
		return law;
	}

	private ActivityController<BaseLawArticleActivity> open(Law law) throws Exception {
		// Returns the controller rather than the activity so a test can later pause and stop the
		// reader, which is when the scroll position is saved.
		return TestSupport.launch(new Intent(app, BaseLawArticleActivity.class).putExtra("law", law));
	}

	private BaseLawArticleActivity read(long id) throws Exception {
		// Install then open: the usual starting point for tests that only need a readable law.
		return open(install(id)).get();
	}

	private static List<String> loaded(WebView w) {
		// The cast holds because the class-level @Config registers RecordingWebView as the WebView
		// shadow for every test here.
		return ((RecordingWebView) Shadow.extract(w)).urls;
	}

	private static String last(WebView w) {
		// javascript: calls count as loads, so right after an action this is the script the reader
		// ran, not the page file.
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The page calls back into the app, as its onclick handlers do. */
	private static void page(BaseLawArticleActivity r, String method, String arg) {
		// The reader registers an object under the name "android"; the page's onclick calls such
		// as android.gp('2') are reproduced by calling the named one-String method on it.
		Object js = shadowOf(r.lawWebView).getJavascriptInterface("android");
		ReflectionHelpers.callInstanceMethod(js, method, ReflectionHelpers.ClassParameter.from(String.class, arg));
		// Settling afterwards lets any task or dialog the call starts finish before the test
		// asserts.
		TestSupport.settle();
	}

	private static void pageFinished(BaseLawArticleActivity r) {
		// Fires onPageFinished with the last URL as if the page had just loaded; tests use it to
		// see what the reader injects once the page is ready, such as marks and comments.
		shadowOf(r.lawWebView).getWebViewClient().onPageFinished(r.lawWebView, last(r.lawWebView));
	}

	/** Taps the sliding menu row showing this text. */
	private static void row(BaseLawArticleActivity r, String text) {
		ListView list = (ListView) r.findViewById(R.id.actions);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, because the sliding list may not have laid
			// out child views to read.
			View v = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) v.findViewById(R.id.row_title)).getText().toString())) {
				// The row's position is passed as both position and id.
				list.performItemClick(v, i, i);
				TestSupport.settle();
				return;
			}
		}
		// A missing row fails at once with its text, rather than the test going on against the
		// wrong screen state.
		throw new AssertionError("no row " + text);
	}

	private static MenuItem item(Activity a, String title) {
		// Read from the window's panel state through TestSupport, since the action bar's menu is
		// not reachable through a public getter.
		android.view.Menu m = TestSupport.optionsMenu(a);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(String.valueOf(m.getItem(i).getTitle())))
				return m.getItem(i);
		// Titles are compared through String.valueOf, so an item without a title compares as
		// "null" instead of throwing.
		throw new AssertionError("no menu item " + title);
	}

	/** Taps the options menu item with this title. */
	private static void menu(Activity a, String title) {
		// Calls the item's own invoke by reflection, so the selection takes the menu's normal
		// dispatch path, as a tap on it does.
		ReflectionHelpers.callInstanceMethod(item(a, title), "invoke");
		TestSupport.settle();
	}

	private static IntentForResult startedForResult(Activity a, Class<?> type) {
		// Consumes the next started-for-result intent; if none was started, i is null and the next
		// line throws.
		IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		// Checks the target class so a test cannot take another screen's intent by mistake.
		assertEquals(type.getName(), i.intent.getComponent().getClassName());
		return i;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.settle();
	}

	private String file(String name) throws Exception {
		// Read as ISO-8859-1 so each byte becomes one char, and the generated pages and comment
		// files compare as plain text.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "ISO-8859-1");
	}

	private static EditText editor(View v) {
		// Depth-first search for the first EditText. Returns null when the subtree has none, for
		// example when the fragment has no view yet.
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editor(((ViewGroup) v).getChildAt(i)) != null)
				return editor(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Writes a paragraph comment through the comment editor and returns the editor. */
	private CommentParagraphActivity comment(Intent i, String text, int button) throws Exception {
		CommentParagraphActivity c = TestSupport.<CommentParagraphActivity>launch(i).get();
		// A null text leaves the editor as it loaded, which is how the remove path is driven.
		if (text != null)
			editor(c.getSupportFragmentManager().findFragmentById(R.id.textCommentFramgent).getView()).setText(text);
		click(c, button);
		// Every button the tests press here must close the editor; otherwise no result would be
		// set.
		assertTrue(c.isFinishing());
		return c;
	}

	private Intent commentIntent(String paragraph) {
		// Comments for lei9099.html end up in _lei9099.html.comment, which is the file the tests
		// read back.
		return new Intent(app, CommentParagraphActivity.class).putExtra("paragraph", paragraph)
				.putExtra("filename", "lei9099.html");
	}

	@Test
	public void readsALawWithSettingsMarksPositionAndFullScreen() throws Exception {
		// Set before installing so that night mode and the colour are written into the generated
		// page, script and stylesheet.
		prefs.edit().putBoolean("night_mode", true).putString("highlight_color1", "aqua").commit();
		Law law = install(5);
		ActivityController<BaseLawArticleActivity> c = open(law);
		BaseLawArticleActivity r = c.get();

		// Each paragraph gets its id and an onclick that calls android.gp with that id, which
		// page(r, "gp", ...) imitates.
		assertTrue(file("__lei9099.html").contains(
				"<p id=\"2\" onclick=\"android.gp('2'); cbc(this);\">Art. 2º"));
		// The chosen highlight colour "aqua" is written into funcs.script.
		assertTrue(file("funcs.script").contains("element.style.backgroundColor = 'aqua'"));
		// The night-mode background and justified text are written into style.css.
		assertTrue(file("style.css").contains("background-color: #000000"));
		assertTrue(file("style.css").contains("text-align: justify"));
		// The reader loads the generated double-underscore copy of the law, not the downloaded
		// file.
		assertEquals("file:///" + new File(app.getFilesDir(), "__lei9099.html").getAbsolutePath(), last(r.lawWebView));
		// The number is split at the first comma: "Lei nº 9.099, de 26 de setembro de 1995" gives
		// the title "Lei nº 9.099" and the subtitle "de 26 de setembro de 1995".
		assertEquals("Lei nº 9.099", r.getTitle().toString());
		assertEquals("de 26 de setembro de 1995", r.getSupportActionBar().getSubtitle());

		// One tap on paragraph 3 marks it with colour 1, so reopening must apply the aqua
		// background to it again.
		page(r, "gp", "3");
		// This offset is what stopping the reader later stores.
		r.lawWebView.scrollTo(0, 120);
		assertEquals(View.VISIBLE, r.findViewById(R.id.fullScreenMode).getVisibility());
		// Full screen hides the action bar; the next step shows that back leaves full screen
		// instead of closing the reader.
		click(r, R.id.fullScreenMode);
		assertFalse(r.getSupportActionBar().isShowing());
		r.onBackPressed();
		TestSupport.settle();
		assertTrue(r.getSupportActionBar().isShowing());
		assertFalse(r.isFinishing());
		c.pause().stop();
		// The offset is saved on pause/stop under "lastposition_" plus the law id.
		assertEquals(120, prefs.getInt("lastposition_5", 0));

		BaseLawArticleActivity again = open(law).get();
		pageFinished(again);
		// After page load, a new reader applies the stored mark through a javascript: URL that
		// sets paragraph 3's background to the chosen colour.
		assertTrue(loaded(again.lawWebView).contains(
				"javascript:document.getElementById(3).style.backgroundColor = 'aqua';"));
	}

	@Test
	public void commentsAParagraphThenEditsAndRemovesIt() throws Exception {
		BaseLawArticleActivity r = read(5);
		// After this row, a paragraph tap opens the comment editor for a result instead of marking
		// the paragraph.
		row(r, "Comentar parágrafos");
		page(r, "gp", "2");
		IntentForResult started = startedForResult(r, CommentParagraphActivity.class);
		assertEquals(BaseLawArticleActivity.REQUEST_CODE_COMMENT, started.requestCode);
		assertEquals("2", started.intent.getStringExtra("paragraph"));

		CommentParagraphActivity c = comment(started.intent, "Prazo curto", R.id.saveButton);
		assertEquals(CommentParagraphActivity.RESULT_NEWCOMMENT, shadowOf(c).getResultCode());
		Intent data = shadowOf(c).getResultIntent();
		// One line per paragraph: the id, ":::", then the HTML the editor returned, for example
		// "2:::<comment>\n".
		assertEquals("2:::" + data.getStringExtra("comment") + "\n", file("_lei9099.html.comment"));
		assertTrue(data.getStringExtra("comment").contains("Prazo curto"));
		// Delivering the result makes the reader call the page's comment function with the
		// paragraph id and the text.
		shadowOf(r).receiveResult(started.intent, CommentParagraphActivity.RESULT_NEWCOMMENT, data);
		assertTrue(last(r.lawWebView).contains("comment('2', '"));
		assertTrue(last(r.lawWebView).contains("Prazo curto"));

		CommentParagraphActivity edit = TestSupport.<CommentParagraphActivity>launch(commentIntent("2")).get();
		// With a comment already stored for paragraph 2, the editor offers the remove button.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.removeButton).getVisibility());
		c = comment(commentIntent("2"), "Prazo longo", R.id.saveButton);
		// Saving over an existing comment reports an edit rather than a new comment.
		assertEquals(CommentParagraphActivity.RESULT_EDITCOMMENT, shadowOf(c).getResultCode());
		assertTrue(file("_lei9099.html.comment").contains("Prazo longo"));
		c = comment(commentIntent("2"), null, R.id.removeButton);
		assertEquals(CommentParagraphActivity.RESULT_REMOVECOMMENT, shadowOf(c).getResultCode());
		// Removing the only comment leaves the file empty rather than deleting it.
		assertEquals("", file("_lei9099.html.comment"));
	}

	@Test
	public void filtersShowTheMatchingParagraphs() throws Exception {
		BaseLawArticleActivity r = read(5);
		page(r, "gp", "3");
		page(r, "gp", "4");
		// Two taps on paragraph 4 move it to colour 2, following the cycle checked in
		// aTapCyclesTheMark...
		page(r, "gp", "4");
		// Written straight through the editor, without delivering the result to the reader. The
		// comment filter still finds it, because the comment is stored in the comment file.
		comment(commentIntent("1"), "Ver", R.id.saveButton);

		row(r, "Apenas marcados Cor 1");
		// Each filter sends showParagraphs with the ids as quoted arguments.
		assertEquals("javascript:showParagraphs('3');", last(r.lawWebView));
		row(r, "Apenas marcados Cor 2");
		assertEquals("javascript:showParagraphs('4');", last(r.lawWebView));
		row(r, "Apenas marcados");
		// "Apenas marcados" joins both colours, colour 1 ids first.
		assertEquals("javascript:showParagraphs('3','4');", last(r.lawWebView));
		row(r, "Apenas comentados");
		assertEquals("javascript:showParagraphs('1');", last(r.lawWebView));
		row(r, "Remover filtros");
		// Clearing the filters calls a separate page function instead of passing an empty list.
		assertEquals("javascript:showAllParagraphs();", last(r.lawWebView));
	}

	@Test
	public void findsInTheLawAndJumpsThroughTheIndex() throws Exception {
		BaseLawArticleActivity r = read(5);
		menu(r, "Índice");
		// Picking an index row runs a find for that text: the title becomes the quoted query and
		// the subtitle gives the match count.
		row(r, "Art. 2");
		assertEquals("\"Art. 2\"", r.getTitle().toString());
		assertTrue(r.getSupportActionBar().getSubtitle().toString().endsWith(" ocorrências encontradas"));
		menu(r, "próxima");
		menu(r, "anterior");
		// Cancelling the find puts back the law's own title.
		menu(r, "cancelar");
		assertEquals("Lei nº 9.099", r.getTitle().toString());

		row(r, "Procurar...");
		// A search query reaches the reader through onNewIntent with ACTION_SEARCH, as the system
		// search dialog delivers it.
		r.onNewIntent(new Intent(android.content.Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Juizado"));
		TestSupport.settle();
		assertEquals("\"Juizado\"", r.getTitle().toString());
		// Only checks that the cancel item is offered again for this search.
		item(r, "cancelar");
	}

	@Test
	public void favouritesRenamesAndKeepsANote() throws Exception {
		BaseLawArticleActivity r = read(5);
		row(r, "Favorito");
		// The favourite flag is keyed as "fav_law_" plus the law id, and toggling it also sets
		// preferencesChanged.
		assertTrue(prefs.getBoolean("fav_law_5", false));
		assertTrue(prefs.getBoolean("preferencesChanged", false));
		row(r, "Favorito");
		assertFalse(prefs.getBoolean("fav_law_5", true));

		// Cleared so the next assertion shows that the rename sets the flag itself.
		prefs.edit().putBoolean("preferencesChanged", false).commit();
		row(r, "Alterar nome");
		IntentForResult rename = startedForResult(r, ChangeNameActivity.class);
		assertEquals(BaseLawArticleActivity.REQUEST_CODE_CHANGENAME, rename.requestCode);
		ChangeNameActivity n = TestSupport.<ChangeNameActivity>launch(rename.intent).get();
		((EditText) n.findViewById(R.id.textName)).setText("Juizados");
		click(n, R.id.saveButton);
		// The custom name is kept under "name_" plus the id as soon as the name screen saves.
		assertEquals("Juizados", prefs.getString("name_5", null));
		shadowOf(r).receiveResult(rename.intent, shadowOf(n).getResultCode(), null);
		// After the result, the title is the custom name and the subtitle is the full law number.
		assertEquals("Juizados", r.getTitle().toString());
		assertEquals(NUMBER, r.getSupportActionBar().getSubtitle());
		assertTrue(prefs.getBoolean("preferencesChanged", false));

		n = TestSupport.<ChangeNameActivity>launch(rename.intent).get();
		assertEquals("Juizados", ((EditText) n.findViewById(R.id.textName)).getText().toString());
		((EditText) n.findViewById(R.id.textName)).setText(" ");
		// A name of only spaces removes the key instead of storing a blank name.
		click(n, R.id.saveButton);
		assertFalse(prefs.contains("name_5"));

		row(r, "Lembrete");
		// The note screen is started without a result, so it is taken with nextStarted.
		Intent note = TestSupport.nextStarted(r);
		CommentActivity ca = TestSupport.<CommentActivity>launch(note).get();
		((EditText) ca.findViewById(R.id.textComment)).setText("Estudar para a prova");
		click(ca, R.id.saveButton);
		ca = TestSupport.<CommentActivity>launch(note).get();
		// A second launch shows the saved text, so the note persists beyond the screen.
		assertEquals("Estudar para a prova", ((EditText) ca.findViewById(R.id.textComment)).getText().toString());
	}

	@Test
	public void sharesTheLinkAndReportsAProblem() throws Exception {
		BaseLawArticleActivity r = read(5);
		row(r, "Compartilhar link");
		Intent chooser = TestSupport.nextStarted(r);
		// The ACTION_SEND intent is wrapped in a chooser, so the real text is in the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Veja a \"" + NUMBER + "\" através do link http://www.vademecum-app.example/leis/lei9099.html",
				send.getStringExtra(Intent.EXTRA_TEXT));

		row(r, "Reportar problema");
		Intent report = TestSupport.nextStarted(r);
		assertEquals(RevisionActivity.class.getName(), report.getComponent().getClassName());
		// The report screen gets a text naming the law through the "info" extra.
		assertEquals("Problema encontrado na " + NUMBER, report.getStringExtra("info"));
	}

	@Test
	public void exportsTheLawByEmail() throws Exception {
		BaseLawArticleActivity r = read(5);
		row(r, "Exportar lei");
		IntentForResult choose = startedForResult(r, ExportLawActivity.class);
		ExportLawActivity e = TestSupport.<ExportLawActivity>launch(choose.intent).get();
		click(e, R.id.checkBoxFormatted);
		click(e, R.id.checkBoxHightlight);
		click(e, R.id.exportButton);
		// Formatted together with highlights maps to RESULT_HTML_HIGH.
		assertEquals(ExportLawActivity.RESULT_HTML_HIGH, shadowOf(e).getResultCode());
		shadowOf(r).receiveResult(choose.intent, ExportLawActivity.RESULT_HTML_HIGH, null);
		// On that result the reader asks the page, through a javascript: call, to extract its HTML
		// with the highlights.
		assertEquals("javascript:(function(){javascript:extractHtmlContentWithHigh();})()", last(r.lawWebView));

		page(r, "extractContent", "<p>Art. 1º Os Juizados</p>\n<p>Art. 2º</p>");
		// The page's answer is written to anexo.html, with each newline replaced by <br/>.
		assertEquals("<p>Art. 1º Os Juizados</p><br/><p>Art. 2º</p>", file("anexo.html"));
		IntentForResult mail = startedForResult(r, ExportLawActivity.class);
		// Once the file is written, the export screen opens again for REQUEST_CODE_EXPORT, now
		// offering to build the e-mail.
		assertEquals(BaseLawArticleActivity.REQUEST_CODE_EXPORT, mail.requestCode);
		e = TestSupport.<ExportLawActivity>launch(mail.intent).get();
		assertEquals("Gerar e-mail", ((TextView) e.findViewById(R.id.exportButton)).getText().toString());
		click(e, R.id.exportButton);
		Intent send = TestSupport.nextStarted(e).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(NUMBER, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body begins with the paragraph text rather than the <p> tag.
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Art. 1º Os Juizados"));
		// attached through a grant, the file itself private
		Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment goes out as a content URI with a read grant, and its bytes match
		// anexo.html.
		assertEquals("content", attachment.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(file("anexo.html"), new String(app.getContentResolver().openInputStream(attachment).readAllBytes(), "ISO-8859-1"));

		// An extract 80001 characters long; the next lines check that such content is sent only as
		// the attachment.
		page(r, "extractContent", new String(new char[80001]).replace('\0', 'a'));
		e = TestSupport.<ExportLawActivity>launch(startedForResult(r, ExportLawActivity.class).intent).get();
		click(e, R.id.exportButton);
		send = TestSupport.nextStarted(e).getParcelableExtra(Intent.EXTRA_INTENT);
		// The body is then a fixed notice instead of the law text.
		assertEquals("Lei exportada em anexo.", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void opensLawsAsTabsSwitchesAndClosesThem() throws Exception {
		Law cdc = install(3);
		open(cdc);
		BaseLawArticleActivity r = read(5);
		// Open tab ids are kept ascending in tab_oppened, each followed by a dash: "3-5-".
		assertEquals("3-5-", prefs.getString("tab_oppened", ""));
		// With these two laws open, the menu shows the ic_action_tab2 icon.
		assertEquals(R.drawable.ic_action_tab2, shadowOf(item(r, "Leis Abertas").getIcon()).getCreatedFromResId());
		menu(r, "Leis Abertas");
		IntentForResult t = startedForResult(r, TabActivity.class);
		// The tab screen gets the current law's id so it can mark that row.
		assertEquals(5L, t.intent.getLongExtra("actual_law_id", 0));

		TabActivity ta = TestSupport.<TabActivity>launch(t.intent).get();
		ListView list = (ListView) ta.findViewById(R.id.tabList);
		View row3 = list.getAdapter().getView(0, null, list), row5 = list.getAdapter().getView(1, null, list);
		assertEquals("Código de Defesa do Consumidor", ((TextView) row3.findViewById(R.id.list_item_tab_name)).getText());
		assertEquals("Lei nº 9.099", ((TextView) row5.findViewById(R.id.list_item_tab_name)).getText());
		// The current tab's row hides its close button and shows the selected frame.
		assertEquals(View.GONE, row5.findViewById(R.id.closeTab).getVisibility());
		assertEquals(View.VISIBLE, row5.findViewById(R.id.frameTabSelected).getVisibility());
		// a recycled row keeps no subtitle of the tab it showed before
		((Law) list.getAdapter().getItem(1)).setNumber("Lei nº 9.099");
		// With the number set to "Lei nº 9.099", nothing follows the title part, so the reused
		// row's subtitle must come out empty.
		assertEquals("", ((TextView) list.getAdapter().getView(1, row3, list).findViewById(R.id.list_item_tab_name_sub)).getText().toString());
		// Picking another tab starts a reader for law 3 and returns RESULT_OK.
		list.performItemClick(row3, 0, 3);
		Intent other = shadowOf(ta).getNextStartedActivity();
		assertEquals(3L, ((Law) other.getSerializableExtra("law")).tempId);
		assertEquals(Activity.RESULT_OK, shadowOf(ta).getResultCode());
		shadowOf(r).receiveResult(t.intent, Activity.RESULT_OK, null);
		// The reader that opened the tab list finishes on that result.
		assertTrue(r.isFinishing());

		ta = TestSupport.<TabActivity>launch(t.intent).get();
		list = (ListView) ta.findViewById(R.id.tabList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.closeTab).performClick();
		// Closing tab 3 removes its id from the string and its row from the list at once.
		assertEquals("5-", prefs.getString("tab_oppened", ""));
		assertEquals(1, list.getAdapter().getCount());
		click(ta, R.id.closeAllTabs);
		// Closing all tabs removes the key itself rather than leaving an empty string.
		assertFalse(prefs.contains("tab_oppened"));
		assertEquals(Activity.RESULT_OK, shadowOf(ta).getResultCode());
	}

	@Test
	public void linksOpenInTheExternalLinkScreen() throws Exception {
		BaseLawArticleActivity r = read(3);
		String url = "http://www.example.com/legislacao";
		// The reader takes over the navigation and starts the external link screen with the URL,
		// instead of letting the WebView load it.
		assertTrue(shadowOf(r.lawWebView).getWebViewClient().shouldOverrideUrlLoading(r.lawWebView, url));
		Intent link = TestSupport.nextStarted(r);
		assertEquals(url, link.getStringExtra("url"));

		ExternalLinkActivity x = TestSupport.<ExternalLinkActivity>launch(link).get();
		WebView w = (WebView) x.findViewById(R.id.externalWebview);
		// The page is loaded exactly once when the screen opens.
		assertEquals(Arrays.asList(url), loaded(w));
		menu(x, "copiar");
		ClipboardManager cb = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals(url, cb.getPrimaryClip().getItemAt(0).getText().toString());
		menu(x, "atualizar");
		// "atualizar" loads the same URL again, so it appears twice.
		assertEquals(Arrays.asList(url, url), loaded(w));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		x = TestSupport.<ExternalLinkActivity>launch(link).get();
		w = (WebView) x.findViewById(R.id.externalWebview);
		// Offline, the WebView is hidden and loads nothing, which is why the list holds a single
		// URL after the reload below.
		assertEquals(View.GONE, w.getVisibility());
		// back online, "atualizar" shows the page again
		shadowOf(cm).setActiveNetworkInfo(online);
		menu(x, "atualizar");
		assertEquals(View.VISIBLE, w.getVisibility());
		assertEquals(Arrays.asList(url), loaded(w));

		prefs.edit().putBoolean("external_link", false).commit();
		assertTrue(shadowOf(r.lawWebView).getWebViewClient().shouldOverrideUrlLoading(r.lawWebView, url));
		// With external_link off, the URL is still taken over, but no screen is started.
		assertNull(TestSupport.nextStarted(r));
	}

	// Rules

	@Test
	public void aTapCyclesTheMarkAndNothingMarksWithHighlightOff() throws Exception {
		BaseLawArticleActivity r = read(5);
		// Each tap on paragraph 2 moves it one step: colour 1 gives "5"=",2," and "5_super"=",";
		// colour 2 gives "5"="," and "5_super"="2,"; the third tap clears both to "".
		String[][] states = { { ",2,", "," }, { ",", "2," }, { "", "" } };
		for (String[] s : states) {
			page(r, "gp", "2");
			assertEquals(s[0], prefs.getString("5", null));
			assertEquals(s[1], prefs.getString("5_super", null));
		}
		prefs.edit().putBoolean("hightlight", false).commit();
		page(r, "gp", "2");
		// With highlighting off, a tap stores nothing.
		assertEquals("", prefs.getString("5", null));
	}

	@Test
	public void filterArgumentsSkipEmptyEntries() throws Exception {
		BaseLawArticleActivity r = read(5);
		// Filter 12 uses both colours, 13 only colour 1 ("5") and 14 only colour 2 ("5_super").
		// With nothing stored, showParagraphs gets no arguments.
		r.filter(12);
		assertEquals("javascript:showParagraphs();", last(r.lawWebView));
		prefs.edit().putString("5", ",3,,7,").putString("5_super", ",,9,").commit();
		r.filter(12);
		// Empty entries between commas are dropped: ",3,,7," and ",,9," give '3','7','9'.
		assertEquals("javascript:showParagraphs('3','7','9');", last(r.lawWebView));
		r.filter(13);
		assertEquals("javascript:showParagraphs('3','7');", last(r.lawWebView));
		r.filter(14);
		assertEquals("javascript:showParagraphs('9');", last(r.lawWebView));
		prefs.edit().putString("5", "3").putString("5_super", "").commit();
		r.filter(12);
		// A value without commas still gives one id.
		assertEquals("javascript:showParagraphs('3');", last(r.lawWebView));
	}

	@Test
	public void aReaderStartedWithoutALawFinishes() throws Exception {
		BaseLawArticleActivity r = Robolectric.buildActivity(BaseLawArticleActivity.class,
				new Intent(app, BaseLawArticleActivity.class)).create().get();
		// Without a "law" extra the reader finishes during onCreate.
		assertTrue(r.isFinishing());
	}

	@Test
	public void commentsFileRoundTripsIntoThePageEscaped() throws Exception {
		Law law = install(5);
		comment(commentIntent("1"), "Primeiro", R.id.saveButton);
		comment(commentIntent("4"), "50% it's", R.id.saveButton);
		String[] lines = file("_lei9099.html.comment").split("\n");
		// Two saved comments make two lines in the file.
		assertEquals(2, lines.length);

		BaseLawArticleActivity r = open(law).get();
		pageFinished(r);
		String js = last(r.lawWebView);
		// All stored comments are injected in one javascript: URL of comment calls after page
		// load.
		assertTrue(js.startsWith("javascript:comment('"));
		// The editor wraps the text in <p dir="ltr">, and the script escapes < and > as \x3c and
		// \x3e and backslashes the quotes.
		assertTrue(js.contains("comment('1', '\\x3cp dir=\\\"ltr\\\"\\x3ePrimeiro\\x3c/p\\x3e');"));
		// % is escaped as \x25 and an apostrophe as \', so the text cannot end the quoted argument
		// early.
		assertTrue(js.contains("50\\x25 it\\'s"));

		prefs.edit().putBoolean("comment_paragraph", false).commit();
		r = open(law).get();
		pageFinished(r);
		// With comment_paragraph off, no comment calls are injected.
		assertFalse(last(r.lawWebView).contains("comment("));
	}

	@Test
	public void tabIdsAreSortedDeduplicatedAndUnknownLawsSkipped() throws Exception {
		prefs.edit().putString("tab_oppened", "12005-3--x-").commit();
		// Empty and non-numeric parts are skipped and the ids are sorted: "12005-3--x-" gives [3,
		// 12005].
		assertEquals(Arrays.asList(3L, 12005L), TabProvider.getIds(prefs));
		BaseLawArticleActivity r = read(5);
		open(r.getLaw());
		// Law 5 is added once in sort order even though it is opened twice; 12005 stays in the
		// string.
		assertEquals("3-5-12005-", prefs.getString("tab_oppened", ""));
		TabActivity ta = TestSupport.<TabActivity>launch(new Intent(app, TabActivity.class)).get();
		// The tab list shows only laws it finds, so 12005 gets no row.
		assertEquals(2, ((ListView) ta.findViewById(R.id.tabList)).getCount());
		prefs.edit().putBoolean("tabs", false).commit();
		open(install(2));
		// With tabs off, opening law 2 leaves the string unchanged.
		assertEquals("3-5-12005-", prefs.getString("tab_oppened", ""));
	}
}
