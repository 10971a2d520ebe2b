/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location), not
 * the real SDK: hands on the fixes of Android's LocationManager.GPS_PROVIDER, at most one per the request's
 * fastest interval and only after its smallest displacement (LocationManager applies both), on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> sources =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		checkConnected(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener source = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		sources.put(listener, source);
		locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
				request.smallestDisplacement, source, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		checkConnected(client);
		android.location.LocationListener source = sources.remove(listener);
		if (source != null) {
			locationManager(client).removeUpdates(source);
		}
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
