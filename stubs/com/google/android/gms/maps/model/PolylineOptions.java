/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps), not the real SDK:
 * the points and style of a polyline to add to a GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10.0f;
	float zIndex;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
