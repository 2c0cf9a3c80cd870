/*
 * Drives the update center and its install and update dialogs against a local LawServer. The
 * http.proxyPort system property points the app's requests at that server, at a closed port, or at
 * a socket that drops the download. Each test resets the law table and the personal database and
 * clears croutons; tearDown restores the proxy port. Downloads run in the background, so the
 * helpers loop settling and idling until a dialog finishes itself. For a batch update,
 * UpdateAllLawActivity starts one UpdateLawActivity for a result at a time; runNextUpdate runs it
 * and hands back its result, which moves the chain on.
 */
package com.evremex.vademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.FixedTabsView;
import com.evremex.vademecum.adapter.CentralLawListAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.FileOperations;
import com.evremex.vademecum.util.Server;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import lawserver.LawServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update center, installing one law, updating several and their rules. */
@RunWith(VademecumRunner.class)
public class UpdateCenterTest {
	/**
	 * Read once per test instance so tearDown can put back whatever proxy port the run started
	 * with.
	 */
	private final String proxyPort = System.getProperty("http.proxyPort");
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("leidebolso", 0);
		new AplicationDataContext(app).update();
		// Resets the personal database so the personal-law lists start from a known state.
		FileOperations.restorePersonalDatabase(app, true);
		// Croutons left from an earlier test could otherwise match in shown().
		Crouton.cancelAllCroutons();
	}

	@After
	public void tearDown() {
		System.setProperty("http.proxyPort", proxyPort);
		Crouton.cancelAllCroutons();
	}

	@Test
	public void updateCenterShowsItsFiveTabs() throws Exception {
		useOwnLawServer();
		// Two downloads of law 3 and one of law 1 make law 3 first and law 1 second on the week
		// list.
		Server.sendLaw(law(3));
		Server.sendLaw(law(3));
		Server.sendLaw(law(1));
		Law mine = new Law();
		mine.setName("Regimento do condomínio");
		mine.setNumber("Regimento interno");
		mine.setFilename("regimento.html");
		new LawPersonalProvider(new AplicationDataContextPersonal(app), null).insertLaw(mine);

		NewCentralActivity center = center();

		ExpandableListView cats = (ExpandableListView) page(center, "Categorias")
				.findViewById(R.id.lawsExpandableListView);
		// The categories page has three groups; group 1 is "Direito Civil".
		assertEquals(3, cats.getExpandableListAdapter().getGroupCount());
		assertEquals("Direito Civil", text(cats, 1, R.id.list_item_text_group));
		cats.expandGroup(1);
		// rows: group 0, group 1, its laws, group 2
		assertEquals("Código de Defesa do Consumidor", text(cats, 3, R.id.list_item_text_child));
		// A law without a local file shows the install prompt as its status.
		assertEquals("Clique para instalar", text(cats, 3, R.id.lawStatus));
		cats.performItemClick(row(cats, 3), 3, cats.getItemIdAtPosition(3));
		Intent open = TestSupport.nextStarted(center);
		assertEquals(UpdateLawActivity.class.getName(), open.getComponent().getClassName());
		// Tapping a law opens the update dialog with that Law as the "law" extra.
		assertEquals(Long.valueOf(3), ((Law) open.getSerializableExtra("law")).getID());

		// The number page is ordered by the numbers' sort form.
		assertEquals("10406 1988 5452 8078 9099", numbers(list(center, 1, "Número e Nome")));
		ListView main = list(center, 2, "Principais leis");
		// Only the four main laws are listed.
		assertEquals(4, main.getCount());
		// by lower-cased name, as String.compareTo orders it ("ó" after "o")
		assertEquals("Consolidação das Leis do Trabalho", text(main, 0, R.id.list_item_text_child));
		assertEquals("Código de Defesa do Consumidor", text(main, 3, R.id.list_item_text_child));
		ListView top = list(center, 3, "As mais baixadas da semana");
		assertEquals(2, top.getCount());
		assertEquals("1 - Código de Defesa do Consumidor", text(top, 0, R.id.list_item_text_child));
		assertEquals("2 - Constituição Federal", text(top, 1, R.id.list_item_text_child));
		// Personal laws get their own page, listed by name.
		ListView personal = list(center, 4, "Leis Personalizadas");
		assertEquals(1, personal.getCount());
		assertEquals("Regimento do condomínio", text(personal, 0, R.id.list_item_text_child));
	}

	@Test
	public void installUpdateAndDeleteOneLaw() throws Exception {
		useOwnLawServer();
		ActivityController<NewCentralActivity> c = TestSupport.launch(new Intent(app, NewCentralActivity.class));
		NewCentralActivity center = c.get();
		ListView byNumber = list(center, 1, "Número e Nome");
		// Position 0 holds the Código Civil, not yet installed.
		assertEquals("Clique para instalar", text(byNumber, 0, R.id.lawStatus));
		byNumber.performItemClick(row(byNumber, 0), 0, byNumber.getItemIdAtPosition(0));

		UpdateLawActivity dialog = TestSupport.<UpdateLawActivity> launch(TestSupport.nextStarted(center)).get();
		Button install = (Button) dialog.findViewById(R.id.installButton);
		assertEquals("Instalar", install.getText().toString());
		// For a law not yet installed, the button reads "Instalar" and there is no delete button.
		assertEquals(View.GONE, dialog.findViewById(R.id.deleteButton).getVisibility());
		install.performClick();
		finishDialog(dialog);
		assertEquals(UpdateLawActivity.RESULT_UPDATED, shadowOf(dialog).getResultCode());
		File file = new File(app.getFilesDir(), "codigocivil.html");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Art. 1"));
		// The install costs one of the 20 starting credits and sets preferencesChanged.
		assertEquals(19, prefs.getInt("credits", 20));
		assertTrue(prefs.getBoolean("preferencesChanged", false));
		// The server now lists law 2, the one just installed, as a download of the week.
		assertEquals("2", Server.getWeekLaws());
		// The installed file name is recorded in the map file.
		assertEquals("codigocivil.html", FileOperations.readAvailableLawFilenamesFromMapFile(app).get(0));

		c.pause().resume();
		// Returning to the center refreshes the row's status to the last update.
		assertTrue(text(byNumber, 0, R.id.lawStatus).startsWith("Última atualização: "));

		// A generated page copy is created so the delete must remove it too.
		new File(app.getFilesDir(), "__codigocivil.html").createNewFile();
		byNumber.performItemClick(row(byNumber, 0), 0, byNumber.getItemIdAtPosition(0));
		dialog = TestSupport.<UpdateLawActivity> launch(TestSupport.nextStarted(center)).get();
		// For an installed law, the button reads "Atualizar" and delete is offered.
		assertEquals("Atualizar", ((Button) dialog.findViewById(R.id.installButton)).getText().toString());
		Button delete = (Button) dialog.findViewById(R.id.deleteButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(UpdateLawActivity.RESULT_DELETED, shadowOf(dialog).getResultCode());
		assertFalse(file.exists());
		// Delete removes the law file and its generated copy.
		assertFalse(new File(app.getFilesDir(), "__codigocivil.html").exists());
	}

	@Test
	public void updateSeveralLawsOneAfterAnother() throws Exception {
		installOld("constituicao.html", "cdc.html");
		UpdateAllLawActivity all = startBatch();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the item count and the credit cost: 2 laws cost 2 credits.
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Atualizar 2 itens e utilizar 2 créditos"));
		confirmBatch();

		assertEquals(UpdateLawActivity.RESULT_UPDATED, runNextUpdate(all));
		assertEquals(UpdateLawActivity.RESULT_UPDATED, runNextUpdate(all));
		// No third update is started after both laws are done.
		assertNull(shadowOf(all).getNextStartedActivityForResult());
		assertEquals("Todas as leis foram atualizadas com sucesso!", ShadowToast.getTextOfLatestToast());
		// 20 starting credits, minus one per updated law, leaves 18.
		assertEquals(18, prefs.getInt("credits", 20));
		for (String name : new String[] { "constituicao.html", "cdc.html" })
			assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "ISO-8859-1")
					.contains("Art. 1"));
	}

	@Test
	public void noCreditsBlockInstallingUnlessBought() throws Exception {
		prefs.edit().putInt("credits", 0).commit();
		UpdateLawActivity dialog = updateDialog(stored(2), false);
		assertFalse(dialog.findViewById(R.id.installButton).isEnabled());
		// Without credits, install is disabled and the remaining count reads "zero".
		assertEquals("zero", ((TextView) dialog.findViewById(R.id.textCount)).getText().toString());

		prefs.edit().putBoolean("buy", true).commit();
		dialog = updateDialog(stored(2), false);
		assertTrue(dialog.findViewById(R.id.installButton).isEnabled());
		// With the "buy" flag, install is enabled and the count is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.textCount).getVisibility());
	}

	@Test
	public void updateDirectWithoutCreditsStopsTheChain() throws Exception {
		prefs.edit().putInt("credits", 0).commit();
		UpdateLawActivity dialog = updateDialog(stored(4), true);
		// A direct update closes itself without a tap; without credits its result is
		// RESULT_NOCREDIT and no file is written.
		finishDialog(dialog);
		assertEquals(UpdateLawActivity.RESULT_NOCREDIT, shadowOf(dialog).getResultCode());
		assertFalse(new File(app.getFilesDir(), "clt.html").exists());

		// one credit: the first law updates, the second has none left and the chain stops
		prefs.edit().putInt("credits", 1).commit();
		installOld("constituicao.html", "cdc.html");
		UpdateAllLawActivity all = startBatch();
		confirmBatch();
		assertEquals(UpdateLawActivity.RESULT_UPDATED, runNextUpdate(all));
		// The second update of the chain has no credit left.
		assertEquals(UpdateLawActivity.RESULT_NOCREDIT, runNextUpdate(all));
		assertTrue(ShadowToast.showedToast("Você está sem créditos!"));
		assertFalse(ShadowToast.showedToast("Todas as leis foram atualizadas com sucesso!"));
		// The law not updated keeps its old content, and no success toast is shown.
		assertEquals("old", new String(Files.readAllBytes(new File(app.getFilesDir(), "cdc.html").toPath())));
	}

	@Test
	public void failedDownloadSaysSoAndTheChainMovesOn() throws Exception {
		// A port with nothing listening, so the connection fails.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		UpdateLawActivity dialog = updateDialog(stored(1), false);
		dialog.findViewById(R.id.installButton).performClick();
		finishDialog(dialog);
		assertEquals(UpdateLawActivity.RESULT_FAILED, shadowOf(dialog).getResultCode());
		assertEquals("Não foi possível conectar ao servidor! ",
				((TextView) dialog.findViewById(R.id.textStatus)).getText().toString());
		// A failed download does not spend a credit.
		assertEquals(20, prefs.getInt("credits", 20));

		installOld("constituicao.html", "cdc.html");
		UpdateAllLawActivity all = startBatch();
		confirmBatch();
		// A failure shows an error toast, but the next law in the batch is still tried.
		assertEquals(UpdateLawActivity.RESULT_FAILED, runNextUpdate(all));
		assertEquals("Erro ao atulizar lei!", ShadowToast.getTextOfLatestToast());
		assertEquals(UpdateLawActivity.RESULT_FAILED, runNextUpdate(all));
	}

	@Test
	public void droppedDownloadKeepsTheInstalledLaw() throws Exception {
		installOld("cdc.html");
		// The reply announces a chunk of hexadecimal 400 (1024) bytes but sends only three before
		// closing, so the download ends early.
		ServerSocket server = new ServerSocket(0); // answers part of the law, then drops
		// Loops answering each connection until server.close() makes accept throw, which ends the
		// thread.
		new Thread(() -> {
			try {
				while (true)
					try (Socket s = server.accept()) {
						s.getInputStream().read(new byte[8192]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\ncut".getBytes());
					}
			} catch (Exception e) {
			}
		}).start();
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		UpdateLawActivity dialog = updateDialog(stored(3), false);
		dialog.findViewById(R.id.installButton).performClick();
		finishDialog(dialog);
		server.close();
		assertEquals(UpdateLawActivity.RESULT_FAILED, shadowOf(dialog).getResultCode());
		// The incomplete download leaves the installed file untouched.
		assertEquals("old", new String(Files.readAllBytes(new File(app.getFilesDir(), "cdc.html").toPath())));
	}

	@Test
	public void personalLawWithoutFileLosesItsRecord() throws Exception {
		LawPersonalProvider provider = new LawPersonalProvider(new AplicationDataContextPersonal(app), null);
		Law mine = new Law();
		mine.setName("Estatuto do clube");
		mine.setFilename("estatuto.html");
		provider.insertLaw(mine);
		// Taken from the provider so the Law carries the record's stored fields, such as its ID.
		Law listed = provider.getAllLawsOrderedByName().get(0);

		UpdateLawActivity dialog = updateDialog(listed, false);
		Button delete = (Button) dialog.findViewById(R.id.deleteButton);
		// A personal law with no file offers "remover", which deletes its record.
		assertEquals("remover", delete.getText().toString());
		delete.performClick();
		assertEquals(UpdateLawActivity.RESULT_DELETED, shadowOf(dialog).getResultCode());
		assertTrue(provider.getAllLawsOrderedByName().isEmpty());
	}

	@Test
	public void weekListSkipsUnknownIdsAndAlertsWhenItCannotBeHad() throws Exception {
		useOwnLawServer();
		Server.sendLaw(law(999));
		Server.sendLaw(law(999));
		// Law 999 is not in the local table, so only law 2 is listed.
		Server.sendLaw(law(2));
		NewCentralActivity center = center();
		ListView top = list(center, 3, "As mais baixadas da semana");
		assertEquals(1, top.getCount());
		assertEquals("1 - Código Civil", text(top, 0, R.id.list_item_text_child));
		// No server alert is shown while the server answers.
		assertNull(shown(center.getWindow().getDecorView(), "Problema na conexão com o servidor."));

		// A closed port stands for the server being down; the next two calls tell a server failure
		// from being offline.
		System.setProperty("http.proxyPort", String.valueOf(freePort())); // server down
		assertAlert("Problema na conexão com o servidor.", false);
		assertAlert("Oops! Parece que você está offline.", true);
	}

	@Test
	public void searchBoxFiltersTheNumberList() throws Exception {
		NewCentralActivity center = center();
		ListView byNumber = list(center, 1, "Número e Nome");
		MenuItem search = TestSupport.optionsMenu(center).getItem(0);
		assertEquals("Buscar", search.getTitle().toString());
		search.expandActionView();
		// The search field lives in the action view of the first menu item.
		EditText box = (EditText) search.getActionView().findViewById(R.id.searchText);

		box.setText("90");
		// "90" leaves only 9099, which opens law 5 when tapped.
		assertEquals("9099", numbers(waitForCount(byNumber, 1)));
		byNumber.performItemClick(row(byNumber, 0), 0, byNumber.getItemIdAtPosition(0));
		assertEquals(Long.valueOf(5), ((Law) TestSupport.nextStarted(center).getSerializableExtra("law")).getID());
		box.setText("0");
		// "0" keeps every number containing a zero.
		assertEquals("10406 8078 9099", numbers(waitForCount(byNumber, 3)));
		((CentralLawListAdapter) byNumber.getAdapter()).getFilter().filter(null); // filter cleared
		// A null filter restores all five laws.
		assertEquals(5, waitForCount(byNumber, 5).getCount());
		search.collapseActionView();
		// Collapsing the search keeps the full list.
		assertEquals(5, waitForCount(byNumber, 5).getCount());
	}

	// ---- helpers

	private void useOwnLawServer() throws Exception {
		// Serves the laws from the directory given by the lawserver.dir property, and sends the
		// app's traffic there through the proxy port.
		int port = freePort();
		LawServer.start(port, new File(System.getProperty("lawserver.dir")));
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed so the caller
		// can use the number.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static Law law(long id) {
		// Only the id is set, which is all Server.sendLaw uses here to count a download.
		Law l = new Law();
		l.setID(id);
		return l;
	}

	private Law stored(long id) throws Exception {
		// The full stored row, used as the "law" extra for dialogs opened directly.
		return new LawProvider(new AplicationDataContext(app), null).findLawById(id);
	}

	private NewCentralActivity center() throws Exception {
		return TestSupport.<NewCentralActivity> launch(new Intent(app, NewCentralActivity.class)).get();
	}

	/** Taps the tab of a page and returns that page's list. */
	private static ListView list(NewCentralActivity center, int tab, String title) {
		((FixedTabsView) center.findViewById(R.id.fixed_tabs)).getChildAt(tab).performClick();
		// Settling lets the chosen page load its list before it is looked up.
		TestSupport.settle();
		return (ListView) page(center, title).findViewById(R.id.lawsListView);
	}

	private static View page(NewCentralActivity center, String title) {
		// Pages are found by their title view rather than by child index.
		ViewGroup pager = (ViewGroup) center.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString()))
				return page;
		}
		throw new AssertionError("no page " + title);
	}

	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(AdapterView<?> list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static String numbers(ListView list) {
		// Joins the sort numbers with single spaces, for example "10406 8078 9099".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(i > 0 ? " " : "").append(((Law) list.getItemAtPosition(i)).getNumbertosort());
		return sb.toString();
	}

	/** Filtering runs on its own thread: waits for the list to reach the count. */
	private static ListView waitForCount(ListView list, int count) throws Exception {
		// Up to 200 rounds of about 10 ms plus a settle. The list is returned even if the count is
		// never reached, so the caller's assertion reports the actual count.
		for (int i = 0; i < 200 && list.getCount() != count; i++) {
			Thread.sleep(10);
			TestSupport.settle();
		}
		return list;
	}

	private void assertAlert(String alert, boolean offline) throws Exception {
		// Cleared so only an alert raised by this launch can match.
		Crouton.cancelAllCroutons();
		ActivityController<NewCentralActivity> c = TestSupport.launch(new Intent(app, NewCentralActivity.class));
		// Offline is simulated by removing the active network after launch, before the week page
		// is opened.
		if (offline)
			shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		ListView top = list(c.get(), 3, "As mais baixadas da semana");
		// When the week list cannot be had it stays empty, and the given alert text is shown
		// somewhere in the window.
		assertEquals(0, top.getCount());
		assertNotNull(alert, shown(c.get().getWindow().getDecorView(), alert));
		// Destroyed so the next call starts from a fresh center.
		c.pause().stop().destroy();
	}

	private static View shown(View v, String text) {
		// Matches either a TextView's text or a content description, depth-first, returning the
		// first match or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
				|| text.equals(String.valueOf(v.getContentDescription())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private UpdateLawActivity updateDialog(Law law, boolean direct) throws Exception {
		// With updateDirect true, the dialog starts updating on its own instead of waiting for the
		// install button.
		Intent i = new Intent(app, UpdateLawActivity.class).putExtra("law", law).putExtra("updateDirect", direct);
		return TestSupport.<UpdateLawActivity> launch(i).get();
	}

	/** Lets the download run and the dialog close itself. */
	private static void finishDialog(Activity dialog) throws Exception {
		// Up to 100 rounds, each advancing the looper clock by 500 ms so delayed closes run, with
		// a short real sleep for the background download.
		for (int i = 0; i < 100 && !dialog.isFinishing(); i++) {
			TestSupport.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		assertTrue(dialog.isFinishing());
	}

	private void installOld(String... names) throws Exception {
		// Writes "old" so a test can tell whether a download replaced the file.
		for (String name : names)
			Files.write(new File(app.getFilesDir(), name).toPath(), "old".getBytes());
	}

	/** Opens "Atualizar várias", checks every law with TODOS and taps the action mode's Atualizar. */
	private UpdateAllLawActivity startBatch() throws Exception {
		UpdateAllLawActivity all = TestSupport.<UpdateAllLawActivity> launch(
				new Intent(app, UpdateAllLawActivity.class)).get();
		ListView laws = (ListView) all.findViewById(R.id.listOfInstalledLaws);
		// The batch screen lists only the installed files, and exactly two are expected.
		assertEquals(2, laws.getCount());
		Menu menu = TestSupport.optionsMenu(all);
		assertEquals("TODOS", menu.getItem(0).getTitle().toString());
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		TestSupport.settle();
		// The action mode's button is found by its text because it has no id the test can use.
		shown(all.getWindow().getDecorView(), "Atualizar").performClick();
		TestSupport.settle();
		return all;
	}

	private static void confirmBatch() {
		// Confirming the dialog starts the first update of the chain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
	}

	/** Runs the UpdateLawActivity the batch started and hands its result back; returns the result. */
	private static int runNextUpdate(UpdateAllLawActivity all) throws Exception {
		IntentForResult next = shadowOf(all).getNextStartedActivityForResult();
		// Each call needs a started update, so calling it past the end of the chain fails here.
		assertNotNull(next);
		// Built directly rather than through TestSupport.launch, so finishDialog controls when the
		// download runs.
		UpdateLawActivity dialog = Robolectric.buildActivity(UpdateLawActivity.class, next.intent).setup().get();
		finishDialog(dialog);
		int result = shadowOf(dialog).getResultCode();
		// Handing the result back is what lets the batch start the next law or end the chain.
		shadowOf(all).receiveResult(next.intent, result, null);
		TestSupport.settle();
		return result;
	}
}
