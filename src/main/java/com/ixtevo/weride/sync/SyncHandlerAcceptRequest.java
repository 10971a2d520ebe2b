/*
 * Sends requestID and requestType to /accept_request. Both start as "", so both setters must be
 * called before sending, or empty strings go out.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Accepts one pending request from /get_user_requests, named by its ID and type. The reply is not
 * read.
 */
public class SyncHandlerAcceptRequest extends SyncHandlerAuth {
	private String requestID = "";
	private String requestType = "";

	public SyncHandlerAcceptRequest(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	@Override
	protected String getMethod() {
		return "/accept_request";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		// The SyncHandlerAuth keys go in first. This request's two keys follow and would replace
		// any base key of the same name.
		super.fillRequestParams(mapper, data);
		data.put("RequestID", requestID);
		data.put("RequestType", requestType);
	}
}
