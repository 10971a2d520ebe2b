/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps), not the real SDK:
 * an opaque marker image; nothing is drawn, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
