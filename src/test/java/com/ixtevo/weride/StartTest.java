/*
 * Checks which first screen the app shows: with no stored user it shows the intro and no main
 * screen, and the intro's login button leads to a user-name field that takes typed text; with a
 * stored rider it shows the main screen and the routes menu, with no intro and no open dialog.
 */
package com.ixtevo.weride;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtevo.weride.fragments.IntroFragment;
import com.ixtevo.weride.fragments.MainFragment;

import org.junit.Test;

public class StartTest extends JobTest {

	@Test
	public void newUserSeesTheIntro() {
		startNew();
		assertTrue(device.fragment("fragment-intro") instanceof IntroFragment);
		assertNull(device.fragment("fragment-main"));
		String screen = device.run("click btnLogin");
		assertTrue(screen, screen.contains("#edUserName"));
		assertTrue(screen, device.run("type edUserName rider").contains("EditText #edUserName \"rider\""));
	}

	@Test
	public void storedUserSeesMainAndItsFiveTabs() {
		startAs(rider("rider"));
		assertTrue(device.fragment("fragment-main") instanceof MainFragment);
		assertNull(device.fragment("fragment-intro"));
		assertNotNull(device.fragment("fragment-routes-menu"));
		String screen = device.run("screen");
		assertFalse(screen, screen.contains("-- dialog"));
		// Each tab id is looked for as "#id" in the screen dump, and a failure message names the
		// missing tab before the dump.
		for (String tab : new String[] { "tabRoutes", "tabGroups", "tabFriends", "tabWeChat", "tabProfile" })
			assertTrue(tab + "\n" + screen, screen.contains("#" + tab));
	}
}
