/*
 * Checks, against the Robolectric application context, that Globals keeps the logged-in user in
 * shared preferences across a simulated restart, that Timestamps and Group rows live in a database
 * chosen by the current user id, and how Globals formats distances, times and category ids. Each
 * test sets the user through Globals.setUserData first, because the stored user decides which
 * database and which units the later calls see.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;

import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Timestamps;
import com.oblera.android.lib.database.Database;

/** What the app keeps on the device for the logged-in user, and the units and categories the screens show. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	/**
	 * The application Robolectric sets up for the test; every Globals, Timestamps and Group call
	 * below takes it as its context.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void openPreferences() {
		// Pins the default locale so that the formatted numbers asserted below do not depend on
		// the host's locale.
		Locale.setDefault(Locale.US);
		// What MainActivity does when it starts.
		Globals.mSharedPreferences = ctx.getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void userDataSurvivesARestart() {
		Globals.setUserData(ctx, "42", "rider", 1);
		Globals.mSharedPreferences = null; // a new process
		// With the preferences field cleared, init has to open them again from the context, so the
		// three values read next can only come from what setUserData stored.
		Globals.init(ctx);
		assertEquals("42", Globals.getUserID());
		assertEquals("rider", Globals.getUserName());
		assertEquals(1, Globals.getUserUnits());
	}

	@Test
	public void eachUsersDatabaseKeepsItsTimestamps() {
		Globals.setUserData(ctx, "7", "ana", 0);
		Timestamps saved = new Timestamps();
		saved.load(ctx);
		// Any fixed instant works; the check is that the same Date comes back after saves and a
		// fresh load.
		saved.set_friendsList(new Date(1700000000000L));
		saved.saves(ctx);

		Timestamps read = new Timestamps();
		read.load(ctx);
		assertEquals(new Date(1700000000000L), read.get_friendsList());

		// Switching to another user id makes load read a different store, so user 8 sees no
		// friends-list timestamp even though user 7 has one.
		Globals.setUserData(ctx, "8", "bob", 0);
		Timestamps other = new Timestamps();
		other.load(ctx);
		assertEquals(null, other.get_friendsList());
	}

	@Test
	public void aGroupSavedInTheUsersDatabaseReadsBack() {
		Globals.setUserData(ctx, "9", "cy", 0);
		Group saved = new Group();
		saved.setGroupID("12");
		saved.setGroupName("Riders' club");
		saved.setIsPublic(true);
		saved.setNumMembers(5);
		Database db = Globals.openDatabase(ctx);
		try {
			// Saving the same group id twice must update the row instead of adding one, hence the
			// count of 1 after the rename.
			saved.save(db);
			saved.setGroupName("Renamed");
			saved.save(db);
			Cursor c = db.query("Groups", "*");
			assertEquals(1, c.getCount());
			c.moveToFirst();
			Group read = new Group();
			read.setAllData(db, c);
			c.close();
			assertEquals("Renamed", read.getGroupName());
			assertEquals(true, read.getIsPublic());
			assertEquals(5, read.getNumMembers());
		} finally {
			// In finally so that a failing assertion still closes the user's database.
			Globals.closeDatabase(db);
		}
	}

	@Test
	public void distancesFollowTheUsersUnits() {
		Globals.setUserData(ctx, "1", "a", 0);
		// 12345 metres at units 0 gives 12.345 km shown with one decimal; at units 1 the same
		// 12345 m is about 7.67 miles, shown as 7.7 mi.
		assertEquals("12.3 km", Globals.formatDistance(ctx, 12345));
		Globals.setUserData(ctx, "1", "a", 1);
		assertEquals("7.7 mi", Globals.formatDistance(ctx, 12345));
		// 3725 s is 1 h 2 min 5 s, formatted as hours and minutes only.
		assertEquals("01:02", Globals.formatTime(3725));
	}

	@Test
	public void categoryIdsAsNumberOrTextAgree() {
		for (int c = 1; c <= 3; c++) {
			// The text form may carry surrounding spaces and still resolve to the same category as
			// the number.
			assertEquals(Globals.getCategoryDescription(ctx, c), Globals.getCategoryDescription(ctx, " " + c));
			assertEquals(Globals.getCategoryImageResId(c), Globals.getCategoryImageResId(String.valueOf(c)));
		}
		// Text that is not a number gives an empty description, and an id outside 1 to 3 gives no
		// image resource.
		assertEquals("", Globals.getCategoryDescription(ctx, "x"));
		assertEquals(0, Globals.getCategoryImageResId(9));
	}
}
