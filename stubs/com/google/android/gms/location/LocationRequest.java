/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location), not the real SDK:
 * the rate and distance the fused provider hands fixes on at.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000L;
	long fastestInterval = 600000L;
	float smallestDisplacement;
	int priority = 102;

	public LocationRequest setInterval(long millis) {
		interval = millis;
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
		this.priority = priority;
		return this;
	}
}
