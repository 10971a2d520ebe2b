package com.ixtevo.weride;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;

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
