/*
 * Loads a route's details, comments and photos into the Route object given through setRoute.
 * fillRequestParams sends that route's ID, and processJSON overwrites the same object's fields.
 * Callers already holding the Route therefore see the result without calling getRoute. Both the
 * data flag and the comments flag are set to true, and the comment and photo lists are rebuilt
 * from scratch.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Comment;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.WRImage;

public class SyncHandlerGetRouteInfo extends SyncHandlerAuth {
    /**
     * Null until setRoute is called, yet both request building and reply parsing dereference it.
     */
    private Route route = null;
    
	public SyncHandlerGetRouteInfo(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public void setRoute(Route route) {
		this.route = route;
	}
	
	public Route getRoute() {
		return route;
	}

	@Override
	protected String getMethod() {
		return "/get_route_info";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("RouteID", route.getID());
	}	

	@Override
	protected boolean processJSON(JsonNode data) {
		
		route.setID(stringFromJSON("ID", data));
		route.setRouteName(stringFromJSON("Name", data));
		route.setIsPublic(booleanFromJSON("Public", data));
		// The route type comes from the reply's "CategoryID" key.
		route.setRouteType(intFromJSON("CategoryID", data));		
		route.setUserName(stringFromJSON("UserName", data));
		route.setUserID(stringFromJSON("UserID", data));
		route.setUserIDHash(stringFromJSON("UserIDHash", data));
		route.setRouteLocation(stringFromJSON("Country", data));
		route.setTotalMeters(intFromJSON("Distance", data));
		route.setTotalTime(intFromJSON("Time", data));
		route.setImageURL(stringFromJSON("Picture", data));
		route.setDescription(stringFromJSON("Description", data));
		route.setNumLikes(intFromJSON("NumLikes", data));
		route.setILike(booleanFromJSON("Like", data));
		route.setIsMine(booleanFromJSON("IsMine", data));
		
		// The route is marked as downloaded before the comments are parsed. The comments get their
		// own flag once their list has been rebuilt.
		route.setDataDownloaded(true);		
		
		JsonNode arr = data.get("Comments");
		// Cleared before refilling so a repeat call replaces the comments rather than appending to
		// them. Comment authors are read from "Username", not the "UserName" key used elsewhere.
		route.getComments().clear();
		
		for (JsonNode objC : arr) {
			Comment comment = new Comment();
			comment.setID(stringFromJSON("ID", objC));
			comment.setComment(stringFromJSON("Comment", objC));
			comment.setUserName(stringFromJSON("Username", objC));
			comment.setUserPicture(stringFromJSON("UserPicture", objC));
			comment.setDate(dateTimeFromJSON("Created", objC));
			route.getComments().add(comment);
		}
		
		route.setCommentsDownloaded(true);
		
		arr = data.get("Files");
		// Photos are rebuilt the same way, and each WRImage takes FileID, UserID and FileName in
		// that order.
		route.getPhotosGroup().clear();
		
		for (JsonNode objP : arr) {
			route.getPhotosGroup().add(new WRImage(stringFromJSON("FileID", objP), 
												   stringFromJSON("UserID", objP),
												   stringFromJSON("FileName", objP)));
		}
		
		return true;
	}
}
