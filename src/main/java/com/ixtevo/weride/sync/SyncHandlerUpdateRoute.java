/*
 * Collects the editable fields of one route through setters and writes them into the JSON body for
 * the /update_route endpoint, after the fields the base class adds. Every field is written on
 * every request, whether or not its setter was called. No value is checked or trimmed here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Changes the name, description, category, visibility and cover of one of the caller's routes.
 * Picture is Base64 text, "" to keep the current cover. The reply is not read.
 */
public class SyncHandlerUpdateRoute extends SyncHandlerAuth {
	private String routeID = "";
	private String name = "";
	private String description = "";
	/**
	 * If the setters are never called, the request sends category 0 and Public false, because
	 * these defaults are always written like the other fields.
	 */
	private int categoryID = 0;
	private boolean isPublic = false;
	private String picture = "";

	public SyncHandlerUpdateRoute(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setRouteID(String routeID) {
		this.routeID = routeID;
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

	public void setPicture(String picture) {
		this.picture = picture;
	}

	@Override
	protected String getMethod() {
		return "/update_route";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("RouteID", routeID);
		data.put("Name", name);
		data.put("Description", description);
		// CategoryID goes out as a JSON number, while RouteID and the other ids in this package go
		// out as strings.
		data.put("CategoryID", categoryID);
		// Public goes through the base's setParamBool instead of data.put, so its JSON form is
		// whatever that helper writes.
		setParamBool("Public", isPublic, data);
		data.put("Picture", picture);
	}
}
