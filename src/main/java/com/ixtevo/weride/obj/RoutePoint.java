package com.ixtevo.weride.obj;

import android.location.Location;

/**
 * One point of a route: position, the fix's bearing, accuracy (m), speed (m/s) and time (ms since
 * the epoch), and its PointType. A point made with the empty constructor is a nonePoint at 0,0.
 */
public class RoutePoint extends BaseObject {
	private double latitude = 0;
	private double longitude = 0;
	private float bearing = 0;
	private float accuracy = 0;
	private float speed = 0;
	private long timestamp = 0;
	private PointType type = PointType.nonePoint;
	
	public RoutePoint() {
		super();
	}
	
	public RoutePoint(double latitude, double longitude, float bearing, float accuracy, float speed, long timestamp, PointType type) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.bearing = bearing;
		this.accuracy = accuracy;
		this.speed = speed;
		this.timestamp = timestamp;
		this.type = type;
	}
	
	/**
	 * The server sends a point's type as the PointType ordinal.
	 */
	public static int pointTypeToInt(PointType type) {
		if (type == null)
			return PointType.nonePoint.ordinal();
		return type.ordinal();
	}
	
	/**
	 * Values outside the PointType ordinals give nonePoint.
	 */
	public static PointType intToPointType(int type) {
		PointType[] types = PointType.values();
		if (type < 0 || type >= types.length)
			return PointType.nonePoint;
		return types[type];
	}
	
	/**
	 * A new Location built from this point each time, for distance and bearing maths.
	 */
	public Location getLocation() {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		location.setTime(timestamp);
		return location;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public float getBearing() {
		return bearing;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public float getSpeed() {
		return speed;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public PointType getType() {
		return type;
	}
	public void setType(PointType type) {
		this.type = type;
	}
}
