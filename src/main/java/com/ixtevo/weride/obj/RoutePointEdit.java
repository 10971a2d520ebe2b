package com.ixtevo.weride.obj;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Route point placed on a map while editing: it keeps its marker and, for a point reached by a
 * road leg, the leg's polyline with its distance (m) and time, so an undo can remove them.
 */
public class RoutePointEdit extends RoutePoint {
	private Marker marker = null;
	private Polyline polyline = null;
	private int distance = 0;
	private int time = 0;
	
	public RoutePointEdit() {
		super();
	}
	
	public Marker getMarker() {
		return marker;
	}
	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	public Polyline getPolyline() {
		return polyline;
	}
	public void setPolyline(Polyline polyline) {
		this.polyline = polyline;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
}
