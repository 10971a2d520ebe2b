/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services maps), not the real SDK:
 * only the bounding rectangle of what the map view shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
