package com.ixtevo.weride;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on, from acquire until release. A second acquire
 * replaces the lock held before.
 */
public final class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context ctx) {
		if (wakeLock != null) release();

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.ON_AFTER_RELEASE, ctx.getPackageName() + ":WakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
	}
}
