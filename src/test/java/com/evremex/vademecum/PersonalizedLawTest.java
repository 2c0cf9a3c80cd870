/*
 * Drives the personalized law wizard through its query, confirmation, details and review steps.
 * The first test reaches the wizard from the update center's tab and saves a law, then checks the
 * stored row. It also checks that the tab lists the law, and that installing and opening it
 * produce files. The second test builds the wizard directly and checks, step by step, when Next
 * turns on, and that backing out stores nothing.
 */
package com.evremex.vademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.personalized.PersonalizedLawActivity;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.util.FileOperations;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The personalized law wizard, from the update center to an installed law. */
@RunWith(VademecumRunner.class)
public class PersonalizedLawTest {
	private static final String ADDRESS = "http://www.vademecum-app.example/leis/lei8245.html";
	private static final String OTHER = "http://www.vademecum-app.example/leis/cdc.html";

	/**
	 * Current activity that view, type, click and the URL helpers search; it must be reassigned
	 * after each launch or they keep reading the old screen.
	 */
	private Activity a;

	private View view(int id) {
		return a.findViewById(id);
	}

	/**
	 * Sets the text without settling, yet Next is checked right after typing, so the wizard is
	 * expected to react to text changes at once.
	 */
	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private void click(int id) {
		view(id).performClick();
		TestSupport.settle();
	}

	private boolean nextEnabled() {
		return view(R.id.personalizedNext).isEnabled();
	}

	/** The user's tap on a link in the query step's WebView, as the WebView reports it. */
	private void follow(String url) {
		WebView web = (WebView) view(R.id.lawQueryWebView);
		// Calls the wizard's own WebView client directly and ignores its return value, so only the
		// wizard's handling of the link is exercised.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private String shownUrl(int id) {
		return shadowOf((WebView) view(id)).getLastLoadedUrl();
	}

	/**
	 * Finds the page by the view it contains rather than by child index, since a ViewPager's child
	 * order need not follow item positions; returns null when that page has not been built.
	 */
	private static View personalizedPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.frameTitle2) != null)
				return pager.getChildAt(i);
		return null;
	}

	@Test
	public void wizardSavesALawThatTheUpdateCenterListsAndInstalls() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		TestSupport.settle();
		ActivityController<NewCentralActivity> central = Robolectric.buildActivity(NewCentralActivity.class).setup();
		TestSupport.settle();
		ViewPager pager = (ViewPager) central.get().findViewById(R.id.pager);
		// Item 4 is expected to be the personalized tab; the settle lets the pager build it before
		// it is looked up.
		pager.setCurrentItem(4);
		TestSupport.settle();
		View tab = personalizedPage(pager);
		ListView list = (ListView) tab.findViewById(R.id.lawsListView);
		assertEquals(0, list.getAdapter().getCount());

		tab.findViewById(R.id.frameTitle2).performClick();
		ActivityController<PersonalizedLawActivity> wizard = TestSupport.launch(TestSupport.nextStarted(central.get()));
		a = wizard.get();
		assertEquals("Qual lei você procura?", ((TextView) view(R.id.personalizedTitle)).getText().toString());
		assertFalse(view(R.id.personalizedPrev).isEnabled());
		type(R.id.lawQuery, "lei 8.245");
		click(R.id.lawQuerySearch);
		// The search URL carries the typed query with its space encoded as %20.
		assertEquals("https://www.bing.com/search?q=lei%208.245", shownUrl(R.id.lawQueryWebView));
		follow(ADDRESS);
		click(R.id.personalizedNext);

		assertEquals("Acertamos?", ((TextView) view(R.id.personalizedTitle)).getText().toString());
		assertEquals(ADDRESS, shownUrl(R.id.lawWebView));
		click(R.id.lawWebViewConfirm);
		click(R.id.personalizedNext);

		type(R.id.lawInfoName, "Juizados Especiais");
		type(R.id.lawInfoNumber, "Lei nº 8.245, de 18 de outubro de 1991");
		type(R.id.lawInfoChapters, "97");
		type(R.id.lawInfoInfo, "Minha cópia");
		click(R.id.personalizedNext);

		ListView review = (ListView) view(R.id.personalizedReview);
		// Five review rows, each a map whose "value" holds the entry; row 0 is the address and row
		// 3 the article count.
		assertEquals(5, review.getAdapter().getCount());
		assertEquals(ADDRESS, ((Map<?, ?>) review.getAdapter().getItem(0)).get("value"));
		assertEquals("97", ((Map<?, ?>) review.getAdapter().getItem(3)).get("value"));
		assertEquals("Salvar", ((Button) view(R.id.personalizedNext)).getText().toString());
		click(R.id.personalizedNext);
		assertTrue(a.isFinishing());

		// The saved law is expected under id 10000, the same id the install intent carries below.
		Law law = new LawPersonalProvider(new AplicationDataContextPersonal(a), a).findLawById(10000L);
		assertEquals("Juizados Especiais", law.getName());
		assertEquals("Lei nº 8.245, de 18 de outubro de 1991", law.getNumber());
		assertEquals("Minha cópia", law.getInfo());
		assertEquals("97", law.getArticlecount());
		assertEquals(ADDRESS, law.getFile());
		assertEquals("lei8245.html", law.getFilename());
		// The file name is the address's last segment; 8245 appears in both that name and the
		// number 8.245, so this case cannot tell which one sorting uses.
		assertEquals("8245", law.getNumbertosort());

		// back in the update center, the tab lists it; a tap installs it from its address
		central.pause().resume();
		TestSupport.settle();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent install = TestSupport.nextStarted(central.get());
		assertEquals(10000L, ((Law) install.getSerializableExtra("law")).tempId);
		a = TestSupport.launch(install).get();
		click(R.id.installButton);
		assertEquals(UpdateLawActivity.RESULT_UPDATED, shadowOf(a).getResultCode());
		assertTrue(new File(a.getFilesDir(), "lei8245.html").length() > 0);

		// and it opens in the reader
		a = TestSupport.launch(new Intent(a, BaseLawArticleActivity.class).putExtras(install)).get();
		// The reader gets the install intent's extras, so the same law; opening it is expected to
		// create the file name with two underscores before it.
		assertTrue(new File(a.getFilesDir(), "__lei8245.html").exists());
	}

	@Test
	public void eachStepKeepsNextDisabledUntilCompleteAndLeavingSavesNothing() throws Exception {
		FileOperations.restorePersonalDatabase(RuntimeEnvironment.getApplication(), true);
		ActivityController<PersonalizedLawActivity> wizard = Robolectric.buildActivity(PersonalizedLawActivity.class).setup();
		a = wizard.get();
		// Same object as a, but typed, so onGetPage can return a step's data bundle by its title.
		PersonalizedLawActivity w = wizard.get();

		// query: words alone, or links inside the search results, do not finish the search
		type(R.id.lawQuery, "cdc");
		assertEquals("cdc", w.onGetPage("Qual lei você procura?").getData().getString("query"));
		assertFalse(nextEnabled());
		click(R.id.lawQuerySearch);
		// A link to another page of the search results keeps Next off.
		follow("https://www.bing.com/search?q=cdc&first=11");
		assertFalse(nextEnabled());
		// the first link followed away from them is the law; later ones keep it
		follow(ADDRESS);
		follow(OTHER);
		assertTrue(nextEnabled());
		assertEquals(ADDRESS, w.onGetPage("Qual lei você procura?").getData().getString("url"));
		click(R.id.personalizedNext);

		// confirmation: only a checked box completes it
		assertFalse(nextEnabled());
		click(R.id.lawWebViewConfirm);
		assertTrue(nextEnabled());
		click(R.id.lawWebViewConfirm);
		assertFalse(nextEnabled());
		// Third click leaves the box checked before going back.
		click(R.id.lawWebViewConfirm);

		// back on the query step the page found is shown; a new search drops it
		click(R.id.personalizedPrev);
		assertEquals(ADDRESS, shownUrl(R.id.lawQueryWebView));
		click(R.id.lawQuerySearch);
		assertFalse(nextEnabled());
		// A new search clears the stored url key, so getString returns null.
		assertNull(w.onGetPage("Qual lei você procura?").getData().getString("url"));
		follow(OTHER);
		click(R.id.personalizedNext);
		// a new address needs a new confirmation
		assertEquals(OTHER, shownUrl(R.id.lawWebView));
		// A changed address resets the confirmation box.
		assertFalse(((CheckBox) view(R.id.lawWebViewConfirm)).isChecked());
		assertFalse(nextEnabled());
		click(R.id.lawWebViewConfirm);
		click(R.id.personalizedNext);

		// details: number and article count are both needed, name and notes are not
		type(R.id.lawInfoNumber, "Lei nº 8.078, de 11 de setembro de 1990");
		assertFalse(nextEnabled());
		// Number and count are each tried alone: 8.078 without a count, then 119 without a number,
		// and only both together enable Next.
		type(R.id.lawInfoNumber, "");
		type(R.id.lawInfoChapters, "119");
		assertFalse(nextEnabled());
		type(R.id.lawInfoNumber, "Lei nº 8.078");
		assertTrue(nextEnabled());
		click(R.id.personalizedNext);

		// leaving the wizard saves nothing
		a.onBackPressed();
		wizard.pause().stop().destroy();
		// Back from the details step, then a full teardown, leaves no personal law stored.
		assertTrue(new LawPersonalProvider(new AplicationDataContextPersonal(a), a).getAllLawsOrderedByName().isEmpty());
	}
}
