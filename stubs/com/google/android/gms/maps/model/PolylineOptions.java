/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps), not the real SDK:
 * keeps a polyline's points; its style is not drawn, so it is dropped.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}
}
