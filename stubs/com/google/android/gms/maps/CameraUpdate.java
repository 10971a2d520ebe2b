/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps), not the real SDK:
 * a camera move, either to a position or to fit a rectangle; GoogleMap resolves it against its view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final CameraPosition position;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}
}
