/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps), not the real SDK.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, 0);
	}

	/** padding is in pixels, kept clear on every side of the rectangle. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding);
	}
}
