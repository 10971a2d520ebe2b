/*
 * Holds a group id and a message set by the caller and writes them as JSON text into the request
 * body for the /send_group_message_request endpoint, after the fields the base class adds.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Sends a message to the administrator of a private group. The reply is not read.
 */
public class SyncHandlerSendGroupMessage extends SyncHandlerAuth {
	/**
	 * Both fields start as empty text, so a request built before the setters run sends "" for
	 * GroupID and Message, not null.
	 */
	private String groupID = "";
	private String message = "";

	public SyncHandlerSendGroupMessage(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	protected String getMethod() {
		return "/send_group_message_request";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		// The base class goes first, so its fields are already in the body when GroupID and
		// Message are added.
		super.fillRequestParams(mapper, data);
		data.put("GroupID", groupID);
		data.put("Message", message);
	}
}
