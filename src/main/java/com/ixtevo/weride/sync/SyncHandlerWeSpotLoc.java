/*
 * Holds a latitude and longitude and writes them as JSON numbers into the body for the
 * /update_wespot_location endpoint, after the fields the base class adds.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Uploads the caller's position for WeSpot, as JSON numbers. The reply is not read.
 */
public class SyncHandlerWeSpotLoc extends SyncHandlerAuth {
	/**
	 * Both start at 0, so a request built before the setters run reports the position 0, 0 instead
	 * of failing.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public SyncHandlerWeSpotLoc(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	protected String getMethod() {
		return "/update_wespot_location";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("Latitude", latitude);
		data.put("Longitude", longitude);
	}
}
