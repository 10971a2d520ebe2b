/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps), not the real SDK:
 * keeps a marker's position and title; its look (snippet, icon, anchor, dragging) is not drawn, so it is dropped.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
