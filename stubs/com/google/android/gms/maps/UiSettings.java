/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), not the real SDK:
 * keeps the switches; there are no on-screen controls to show or hide.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean compass = true;
	private boolean myLocationButton = true;
	private boolean rotateGestures = true;
	private boolean scrollGestures = true;
	private boolean zoomControls = true;
	private boolean zoomGestures = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}
}
