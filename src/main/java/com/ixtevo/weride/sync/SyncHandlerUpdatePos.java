package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Same upload as SyncHandlerWeSpotLoc, but the coordinates arrive as decimal text and are sent as
 * JSON strings. The reply is not read.
 */
public class SyncHandlerUpdatePos extends SyncHandlerAuth {
	private String latitude = "";
	private String longitude = "";

	public SyncHandlerUpdatePos(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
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
