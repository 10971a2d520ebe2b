/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Play services maps), not the real SDK:
 * a snapshot of what the map view shows, worked out in Web Mercator from the camera and the view size
 * (tilt and bearing are ignored).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
