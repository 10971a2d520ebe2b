/*
 * Lists the users who liked a route. The route ID set beforehand is sent as "RouteID". Each reply
 * array element becomes a User with its IDs, name, picture and country, and the list is emptied
 * before each refill.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerGetRouteLikeUsers extends SyncHandlerAuth {
	private String routeID = "";
	private ArrayList<User> users = new ArrayList<User>();
	
	public SyncHandlerGetRouteLikeUsers(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getRouteID() {
		return routeID;
	}
	
	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}
	
	public ArrayList<User> getUsers() {
		return users;
	}
	
	@Override
	protected String getMethod() {
		return "/get_route_like_users";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("RouteID", routeID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		users.clear();
		for (JsonNode obj : data) {
			User user = new User();
			user.setID(stringFromJSON("ID", obj));
			user.setUserID(stringFromJSON("UserID", obj));
			user.setUserName(stringFromJSON("Username", obj));
			user.setPictureURL(stringFromJSON("Picture", obj));
			user.setCountry(stringFromJSON("CountryName", obj));
			user.setHasMoto(booleanFromJSON("HasMoto", obj));
			// The motorcycle description is read from "Moto" only when "HasMoto" is true.
			// Otherwise it is set to an empty string rather than read.
			if (user.getHasMoto()) {
				user.setMotoDesc(stringFromJSON("Moto", obj));
			} else {
				user.setMotoDesc("");
			}
			users.add(user);
		}
		return true;
	}
}
