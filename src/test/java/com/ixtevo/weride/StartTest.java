package com.ixtevo.weride;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixtevo.weride.fragments.IntroFragment;
import com.ixtevo.weride.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextShadow.class)
public class StartTest {

	private Servers servers;
	private Device device;

	@Before
	public void startServers() throws Exception {
		servers = Servers.start();
	}

	@After
	public void stop() {
		if (device != null)
			device.finish();
		servers.stop();
	}

	@Test
	public void newUserSeesTheIntro() {
		device = Device.start();
		assertTrue(device.fragment("fragment-intro") instanceof IntroFragment);
		assertNull(device.fragment("fragment-main"));
		String screen = device.run("click btnLogin");
		assertTrue(screen, screen.contains("#edUserName"));
		assertTrue(screen, device.run("type edUserName rider").contains("EditText #edUserName \"rider\""));
	}

	@Test
	public void storedUserSeesMainAndItsFiveTabs() {
		Store.User u = servers.store().addUser("rider", "rider@example.com", "secret1");
		u.validatedMail = true;
		Application app = RuntimeEnvironment.getApplication();
		// What MainActivity does before Globals reads the stored user.
		Globals.mSharedPreferences = app.getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE);
		Globals.setUserData(app, u.uid(), u.userName, 0);

		device = Device.start();
		assertTrue(device.fragment("fragment-main") instanceof MainFragment);
		assertNull(device.fragment("fragment-intro"));
		assertNotNull(device.fragment("fragment-routes-menu"));
		String screen = device.run("screen");
		for (String tab : new String[] { "tabRoutes", "tabGroups", "tabFriends", "tabWeChat", "tabProfile" })
			assertTrue(tab + "\n" + screen, screen.contains("#" + tab));
	}
}
