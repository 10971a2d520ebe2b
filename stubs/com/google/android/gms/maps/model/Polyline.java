/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps), not the real SDK:
 * a polyline kept by a GoogleMap until remove() or GoogleMap.clear().
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> owner;
	private final List<LatLng> points;

	/** Made by GoogleMap.addPolyline, which passes its own polyline list. */
	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.points = new ArrayList<LatLng>(options.points);
	}

	/** A copy, as in the real SDK. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void remove() {
		owner.remove(this);
	}
}
