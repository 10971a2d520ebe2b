/*
 * Asks the server for a route between two coordinates and keeps the reply's distance, duration and
 * list of points. Callers set the four start and finish coordinates first, because
 * fillRequestParams reads them to build the request. processJSON then fills totalMeters, totalTime
 * and the points list from the reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.RoutePoint;

import java.util.ArrayList;

public class SyncHandlerGetGoogleMapRoute extends SyncHandlerAuth {
	private double latitudeStart = 0.0f;
    private double longitudeStart = 0.0f;
    private double latitudeFinish = 0.0f;
    private double longitudeFinish = 0.0f;
    /**
     * Set only by processJSON from the reply's "time" key, so it reads 0 until a reply has been
     * parsed.
     */
    private int totalTime = 0;
    private int totalMeters = 0;
    /**
     * The same list object is reused across replies: processJSON empties it before adding, so a
     * list already obtained through getPoints ends up holding only the latest route.
     */
    private ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();

	public SyncHandlerGetGoogleMapRoute(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public double getLatitudeStart() {
		return latitudeStart;
	}
	
	public void setLatitudeStart(double latitudeStart) {
		this.latitudeStart = latitudeStart;
	}
	
	public double getLongitudeStart() {
		return longitudeStart;
	}
	
	public void setLongitudeStart(double longitudeStart) {
		this.longitudeStart = longitudeStart;
	}
	
	public double getLatitudeFinish() {
		return latitudeFinish;
	}
	
	public void setLatitudeFinish(double latitudeFinish) {
		this.latitudeFinish = latitudeFinish;
	}
	
	public double getLongitudeFinish() {
		return longitudeFinish;
	}
	
	public void setLongitudeFinish(double longitudeFinish) {
		this.longitudeFinish = longitudeFinish;
	}
	
	public int getTotalTime() {
		return totalTime;
	}
	
	public int getTotalMeters() {
		return totalMeters;
	}
	
	public ArrayList<RoutePoint> getPoints() {
		return points;
	}
	
	@Override
	protected String getMethod() {
		return "/get_google_maps_route";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		// Parent fields go in first. The start is then added as lat1/lon1 and the finish as
		// lat2/lon2.
		super.fillRequestParams(mapper, data);
		
		data.put("lat1", latitudeStart);
		data.put("lon1", longitudeStart);
		
		data.put("lat2", latitudeFinish);
		data.put("lon2", longitudeFinish);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		totalMeters = intFromJSON("distance", data);
		totalTime = intFromJSON("time", data);
		
		// Clearing first keeps a second reply from appending to the first one's points, so a reply
		// with three entries leaves exactly three.
		points.clear();

		JsonNode arr = data.get("points");
		for (JsonNode p : arr) {
            RoutePoint point = new RoutePoint();
			point.setLatitude(doubleFromJSON("lat",p));
			point.setLongitude(doubleFromJSON("lon", p));
			points.add(point);
		}
		
		return true;
	}
}
