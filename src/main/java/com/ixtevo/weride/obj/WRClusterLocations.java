/*
 * Gathers map locations into one cluster around a center point, each location tagged with a string
 * identifier. A caller tests a location with isLocationInRadius, which turns the distance to the
 * center from meters into pixels using the zoom scale. It then adds the location with
 * addLocationWithIdentifier, since testing alone adds nothing to the list.
 */
package com.ixtevo.weride.obj;

import android.location.Location;

import java.util.ArrayList;

public class WRClusterLocations {
	
	private ArrayList<LocationIdentified> mLocationsArray;
	private Location mClusterCenterLocation;
	
	/**
	 * Inner, non-static class whose constructor is package-private, so code outside the package
	 * creates entries through addLocationWithIdentifier.
	 */
	public class LocationIdentified {
		private String identifier;
		private Location location;
		
		public String getIdentifier() {
			return identifier;
		}
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}
		public Location getLocation() {
			return location;
		}
		public void setLocation(Location location) {
			this.location = location;
		}
		
		LocationIdentified(Location location, String identifier) {
			this.identifier = identifier;
			this.location = location;
		}
		
	}
	
	public WRClusterLocations() {
		mLocationsArray = new ArrayList<WRClusterLocations.LocationIdentified>();
	}
	
	public ArrayList<LocationIdentified> getLocationsArray() {
		return mLocationsArray;
	}
	public Location getCenterLocation() {
		return mClusterCenterLocation;
	}
	public void setCenterLocation(Location mCenterLocation) {
		this.mClusterCenterLocation = mCenterLocation;
	}
	
	public void addLocationWithIdentifier(Location location, String identifier) {
		LocationIdentified locationIdentified = new LocationIdentified(location, identifier);
		getLocationsArray().add(locationIdentified);
	}
	
	// The first location checked becomes the cluster center
	public boolean isLocationInRadius(Location location, int clusterRadius, float zoomScale) {
		boolean isInRadious = true;
		if (mClusterCenterLocation != null) {
			float distanceInMeters =  mClusterCenterLocation.distanceTo(location);
			// Example: 100 m at zoomScale 0.5 is 50 px, which is outside a 50 px radius because
			// the bound is exclusive and inside a 51 px radius. The int cast truncates, so 50.9 px
			// counts as 50.
			int distanceInPixels = (int) (distanceInMeters * zoomScale);
			if (distanceInPixels >= clusterRadius){
				isInRadious = false;
			}
		} else {
			mClusterCenterLocation = location;
		}
		return isInRadious;
	}
	
	@SuppressWarnings("unused")
	private double getAproximateDistance(Location point1, Location point2) {
		int radioTerrestreKm = 6371;
		double lat1 = point1.getLatitude();
		double lat2 = point2.getLatitude();
		double lng1 = point1.getLongitude();
		double lng2 = point2.getLongitude();
		
		double dLat = lat2-lat1;
		double dLng = lng2-lng1;
		double x = dLng * Math.cos((lat1+lat2)/2);
		return Math.sqrt( (x*x) + (dLat*dLat) ) * radioTerrestreKm;
		
	}
	 
}
