package com.ixtevo.weride;

import android.app.Application;
import android.content.Context;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.ixtevo.weride.managers.InAppBillingManager;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRAppNavigationManager;
import com.ixtevo.weride.managers.WRSocialNetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.Store;

/**
 * Base of the job tests: both server replacements on loopback for each test, and the app started
 * through {@link Device} as a new user or as a rider already logged in on this device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextShadow.class)
public abstract class JobTest {

	protected Servers servers;
	protected Store store;
	protected Device device;

	@Before
	public void startServers() throws Exception {
		// The app's singletons outlive a test in the same JVM; each test starts like a new launch.
		for (Class<?> c : new Class<?>[] { UserManagerWeRide.class, WRSocialNetworkManager.class,
				InAppBillingManager.class, WRAppNavigationManager.class }) {
			Field f = c.getDeclaredField("INSTANCE");
			f.setAccessible(true);
			f.set(null, null);
		}
		servers = Servers.start();
		store = servers.store();
	}

	@After
	public void stop() {
		if (device != null)
			device.finish();
		servers.stop();
	}

	/** A rider registered on the server with a validated mail (name@example.com, password secret1). */
	protected Store.User rider(String name) {
		Store.User u = store.addUser(name, name + "@example.com", "secret1");
		u.validatedMail = true;
		return u;
	}

	/** A call to the backend as a rider's app would send it; answers the reply envelope. */
	protected String call(String method, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(servers.backend.getBaseUrl() + "/service/API_v2.0/index.php/" + method).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	protected static void has(String screen, String... parts) {
		for (String p : parts)
			assertTrue(p + "\n" + screen, screen.contains(p));
	}

	protected static void hasNot(String screen, String... parts) {
		for (String p : parts)
			assertFalse(p + "\n" + screen, screen.contains(p));
	}

	/**
	 * Fails when a screen stays in the activity's fragment manager with its view off the screen;
	 * the next replace of its container would animate it out without end.
	 */
	protected void noScreenLeftBehind() {
		for (android.support.v4.app.Fragment f : device.activity().getSupportFragmentManager().getFragments())
			assertTrue(f + " left behind\n" + device.fragments(), f.getView() == null || f.getView().isAttachedToWindow());
	}

	/** The map of the map fragment with that id inside the screen with that tag. */
	protected GoogleMap map(String tag, int id) {
		return ((SupportMapFragment) device.fragment(tag).getChildFragmentManager().findFragmentById(id)).getMap();
	}

	/** Starts the app with no stored user. */
	protected Device startNew() {
		device = Device.start();
		return device;
	}

	/** Starts the app with the rider stored as the logged-in user, as after a login. */
	protected Device startAs(Store.User u) {
		Application app = RuntimeEnvironment.getApplication();
		// What MainActivity does before Globals reads the stored user.
		Globals.mSharedPreferences = app.getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE);
		Globals.setUserData(app, u.uid(), u.userName, 0);
		device = Device.start();
		return device;
	}
}
