/*
 * Gathers a route's metadata, points and photos through setters and writes them into the
 * /add_route body in fillRequestParams. Points keep their list order in the Points array, each
 * reduced to Lat, Lon and the PointType ordinal. A RoutePoint's bearing, accuracy, speed and
 * timestamp are not sent.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.RoutePoint;

import java.util.ArrayList;

/**
 * Saves a new route of the caller with its points in order, as /get_route_points returns them
 * (Lat, Lon, Type). Picture is the Base64 cover ("" for none), Pictures the extra photos. The
 * reply is not read.
 */
public class SyncHandlerAddRoute extends SyncHandlerAuth {
	private String name = "";
	private String description = "";
	private int categoryID = 0;
	/**
	 * Routes default to private, unlike new groups.
	 */
	private boolean isPublic = false;
	/**
	 * Distance and Time are sent as given; this class does not derive them from the points.
	 */
	private int distance = 0;
	private int time = 0;
	private ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
	private String picture = "";
	private ArrayList<String> pictures = new ArrayList<String>();

	public SyncHandlerAddRoute(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setPoints(ArrayList<RoutePoint> points) {
		this.points = points;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}

	@Override
	protected String getMethod() {
		return "/add_route";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("Name", name);
		data.put("Description", description);
		data.put("CategoryID", categoryID);
		setParamBool("Public", isPublic, data);
		data.put("Distance", distance);
		data.put("Time", time);
		data.put("Picture", picture);

		ArrayNode arr = mapper.createArrayNode();
		ObjectNode obj;
		for (RoutePoint p : points) {
			obj = mapper.createObjectNode();
			// The keys here are Lat and Lon, not the Latitude and Longitude that group points use.
			obj.put("Lat", p.getLatitude());
			obj.put("Lon", p.getLongitude());
			// pointTypeToInt maps a null type to nonePoint's ordinal, so a point without a type is
			// still sent.
			obj.put("Type", RoutePoint.pointTypeToInt(p.getType()));
			arr.add(obj);
		}
		data.set("Points", arr);

		arr = mapper.createArrayNode();
		// Each extra photo becomes one string element, in list order. An empty list sends an empty
		// array rather than leaving the key out.
		for (String pic : pictures)
			arr.add(pic);
		data.set("Pictures", arr);
	}
}
