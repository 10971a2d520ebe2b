/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), not the real SDK:
 * a marker kept by a GoogleMap until remove() or GoogleMap.clear().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private final LatLng position;
	private final String title;
	private boolean visible = true;

	/** Made by GoogleMap.addMarker, which passes its own marker list. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
