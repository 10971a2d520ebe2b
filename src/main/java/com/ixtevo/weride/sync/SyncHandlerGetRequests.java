/*
 * Fetches user requests and adds no request fields beyond the parent's. Each reply array element
 * becomes a Request carrying the requester, the request type, the date and the target group,
 * including whether that group is public. The list is emptied before each refill, so getRequests
 * reflects only the last reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.Request;

import java.util.ArrayList;

public class SyncHandlerGetRequests extends SyncHandlerAuth {
	private ArrayList<Request> requests = new ArrayList<Request>();

	public SyncHandlerGetRequests(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public ArrayList<Request> getRequests() {
		return requests;
	}

	@Override
	protected String getMethod() {
		return "/get_user_requests";
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		requests.clear();
		
		for (JsonNode obj : data) {
			Request request = new Request();
			request.setRequestID(stringFromJSON("RequestID", obj));
			request.setUserID(stringFromJSON("UserID", obj));
			request.setUserName(stringFromJSON("UserName", obj));
			request.setPictureUserURL(stringFromJSON("Picture", obj));
			request.setTypeRequest(stringFromJSON("RequestType", obj));
			// Read with dateFromJSON, not the dateTimeFromJSON used for the wall handlers'
			// "Created" fields.
			request.setDate(dateFromJSON("RequestDate", obj));
			request.setGroupID(stringFromJSON("GroupID", obj));
			request.setGroupName(stringFromJSON("GroupName", obj));
			request.setGroupIsPublic(booleanFromJSON("IsPublic", obj));
			requests.add(request);
		}
		return true;
	}
}
