/*
 * Runs the start screen on a fresh app and checks what the first start leaves behind. Preferences
 * are moved from the default file into "leidebolso", and the law database is at version 2 with its
 * categories. The personal database accepts inserts, and MainActivity is started. start() builds,
 * resumes and settles, so the background preparation has finished before anything is asserted.
 */
package com.evremex.vademecum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The start screen prepares the data and opens the main list. */
@RunWith(VademecumRunner.class)
public class StartTest {

	private StartActivity start() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		TestSupport.settle();
		return a;
	}

	@Test
	public void firstStartRestoresMigratesLoadsAndOpensMainList() throws Exception {
		// Values placed in the default preferences before the first start must be copied into
		// "leidebolso", after which the default file must be empty.
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication());
		old.edit().putBoolean("night_mode", true).putString("backup_times", "3").putInt("count", 7).commit();

		StartActivity a = start();

		// The screen shows "2.0", then finishes once it has started the main list.
		assertEquals("2.0", ((TextView) a.findViewById(R.id.textVersion)).getText().toString());
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());

		SharedPreferences prefs = a.getSharedPreferences("leidebolso", 0);
		assertTrue(prefs.getBoolean("night_mode", false));
		assertEquals("3", prefs.getString("backup_times", ""));
		assertEquals(7, prefs.getInt("count", 0));
		assertTrue(prefs.getBoolean("migrated_from_default", false));
		assertTrue(old.getAll().isEmpty());
		assertEquals(2, a.getSharedPreferences("database_preferences", 0).getInt("dbversion", 0));

		List<Cat> cats = new LawProvider(new AplicationDataContext(a), a).getAllCats();
		// Three categories; the second is "Direito Civil" with three laws.
		assertEquals(3, cats.size());
		Cat civil = cats.get(1);
		assertEquals("Direito Civil", civil.getName());
		assertEquals(3, civil.getLaws().size());

		Law own = new Law();
		own.setNumber("Lei nº 1, de 2020");
		LawPersonalProvider personal = new LawPersonalProvider(new AplicationDataContextPersonal(a), a);
		assertTrue(personal.insertLaw(own));
		// The first personal law gets ID 10000, so personal ids start there.
		assertEquals(Long.valueOf(10000), own.getID());
	}

	@Test
	public void secondStartWithSameVersionKeepsTheDatabase() throws Exception {
		StartActivity first = start();
		// A row deleted after the first start is still missing after the second, so an unchanged
		// database version keeps the existing database.
		new AplicationDataContext(first).executeDelete("law", "ID = ?", new String[] { "1" });

		StartActivity second = start();

		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(second).getComponent().getClassName());
		LawProvider laws = new LawProvider(new AplicationDataContext(second), second);
		assertNull(laws.findLawById(1L));
		assertFalse(laws.findLawById(2L) == null);
		// Each start counts one use in times_used.
		assertEquals(2, second.getSharedPreferences("leidebolso", 0).getInt("times_used", 0));
	}

	@Test
	public void upgradeMovesOldKey711To859() throws Exception {
		// Only the entry under "711" is moved, to "859"; the entry under "7" stays where it is.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("leidebolso", 0).edit()
				.putString("7", "sete").putString("711", "antiga").commit();
		SharedPreferences prefs = start().getSharedPreferences("leidebolso", 0);
		assertEquals("antiga", prefs.getString("859", null));
		assertEquals("sete", prefs.getString("7", null));
	}
}
