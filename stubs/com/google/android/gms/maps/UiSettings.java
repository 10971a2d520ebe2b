/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), not the real SDK:
 * the switches change nothing, as there are no on-screen controls to show or hide.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
