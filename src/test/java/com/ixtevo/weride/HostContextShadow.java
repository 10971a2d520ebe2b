package com.ixtevo.weride;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Robolectric glue for {@link Device}: Robolectric records bindService calls in the same list as
 * startService calls, so this shadow of ContextImpl keeps its own queue of the services the app
 * starts and stops (in order, from any thread). Everything else is Robolectric's ShadowContextImpl.
 * A test class that uses Device names it: {@code @Config(shadows = HostContextShadow.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {

	/** A startService (start true) or stopService call of the app. */
	static final class ServiceCall {
		final boolean start;
		final Intent intent;

		ServiceCall(boolean start, Intent intent) {
			this.start = start;
			this.intent = new Intent(intent);
		}
	}

	static final ConcurrentLinkedQueue<ServiceCall> calls = new ConcurrentLinkedQueue<>();

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		calls.add(new ServiceCall(true, service));
		return super.startService(service);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent name) {
		calls.add(new ServiceCall(false, name));
		return super.stopService(name);
	}
}
