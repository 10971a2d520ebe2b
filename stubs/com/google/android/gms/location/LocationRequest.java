/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location), not the real SDK:
 * the fastest rate and the distance the fused provider hands fixes on at (the GPS provider serves every
 * priority, and the fastest interval is the one that counts).
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long fastestInterval = 600000L;
	float smallestDisplacement;

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
