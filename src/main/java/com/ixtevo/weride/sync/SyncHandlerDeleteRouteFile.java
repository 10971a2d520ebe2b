/*
 * Builds an authenticated request that deletes one file from a route. Callers set the route ID and
 * file ID first. The request body then gets the parent's parameters plus these two IDs and the
 * current user's ID from the user manager. The response content is ignored.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.managers.UserManagerWeRide;

public class SyncHandlerDeleteRouteFile extends SyncHandlerAuth {
	/**
	 * Both IDs start as null and stay null until their setters run, so callers must set them
	 * before the request is built.
	 */
	private String routeID = null;
	private String fileID = null;
	
	public SyncHandlerDeleteRouteFile(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public void setRoute(String routeID) {
		this.routeID = routeID;
	}
	public String getRoute() {
		return routeID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}
	public String getfileID() {
		return fileID;
	}

	@Override
	protected String getMethod() {
		return "/delete_route_file";
	}
	
	@Override	
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
	
		// The parent's fields are written first, so these puts replace any parent value stored
		// under the same key.
		data.put("RouteID", routeID);
		data.put("FileID", fileID);
		data.put("UserID", UserManagerWeRide.getInstance().getUserID());
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// No field is read from the reply, so this step reports success whatever the body
		// contains.
		return true;
	}
}
