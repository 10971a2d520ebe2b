/*
 * Fetches a route's raw point array and converts it into RoutePoint objects on demand. processJSON
 * only stores the reply's "Points" node, and getRoutePoints parses that node again on each call.
 * getRoutePoints is therefore useful only after a reply has been processed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePoint;

import java.util.ArrayList;

public class SyncHandlerGetRoutePoints extends SyncHandlerAuth {
	private Route route = new Route();
	/**
	 * Null until a reply with a non-null "Points" value arrives, and reset to null when a later
	 * reply lacks that value.
	 */
	private JsonNode arr = null;
	
	public SyncHandlerGetRoutePoints(Context ctx, SyncHandlerDelegate delegate, Route route) {
		super(ctx, delegate);
		// A null argument leaves the fresh Route from the field initializer in place, so
		// fillRequestParams always has a route to read an ID from.
		if (route != null) {
			this.route = route;
		}
	}
	
	public Route getRoute() {
		return route;
	}
	
	public void setRoute(Route route) {
		this.route = route;
	}
	
	public JsonNode getArr() {
		return arr;
	}
	
	public ArrayList<RoutePoint> getRoutePoints() {
		// Returns null, not an empty list, when no points are stored or the stored array is empty.
		if (arr == null || arr.size() <= 0) {
            return null;
        }

		ArrayList<RoutePoint> list = new ArrayList<RoutePoint>();
		
		for (JsonNode p : arr) {
			double lat = SyncHandler.doubleFromJSON("Lat", p);
			double lng = SyncHandler.doubleFromJSON("Lon", p);
			// The int for PointType.nonePoint is passed as the fallback for points without a
			// usable type.
			int type = SyncHandler.intFromJSON("Type", p, RoutePoint.pointTypeToInt(PointType.nonePoint));

            PointType pointType = RoutePoint.intToPointType(type);
			list.add(new RoutePoint(lat, lng, 0f, 0f, 0f, 0, pointType));
		}
		
		return list;		
	}
	
	@Override
	protected String getMethod() {
		return "/get_route_points";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("RouteID", route.getID());
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		if (data.hasNonNull("Points")) {
			arr = data.get("Points");
		} else {
			arr = null;
		}
		
		return true;
	}
}
