/*
 * Requests that the user set through setUserIDToLock be banned, sending that ID as BannedUserID.
 * The reply is not parsed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerLockUser extends SyncHandlerAuth {
	/**
	 * Defaults to the empty string, which is sent as is if no ID was set.
	 */
	private String userIDToLock = "";
	
	public SyncHandlerLockUser(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public String getUserIDToLock() {
		return userIDToLock;
	}

	public void setUserIDToLock(String userIDToLock) {
		this.userIDToLock = userIDToLock;
	}

	@Override
	protected String getMethod() {
		return "/ban_user";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("BannedUserID", userIDToLock);
	}
}
