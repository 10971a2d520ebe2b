/*
 * Opens a chat with a user or in a group by posting the recipient, group and title to add_chat. On
 * success it keeps the new chat's ID for the delegate to read.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddChat extends SyncHandlerAuth {

	private String toUserID = "";
	private String groupID = "";
	private String title = "";
	private String chatID = "";

	public SyncHandlerAddChat(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getToUserID() {
		return this.toUserID;
	}
	public void setToUserID(String value) {
		this.toUserID = value;
	}
	public String getGroupID() {
		return this.groupID;
	}
	public void setGroupID(String value) {
		this.groupID = value;
	}
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String value) {
		this.title = value;
	}
	public String getChatID() {
		return this.chatID;
	}
	
	@Override
	protected String getMethod() {
		return "/add_chat";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		// The three values are sent as set, or as empty strings if they were never set.
		data.put("ToUserID", toUserID);
		data.put("GroupID", groupID);
		data.put("Title", title);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		// Runs on the worker thread before the result message is posted, so chatID is already set
		// when the delegate's syncDone reads it. A reply without "ID" leaves it empty.
		chatID = stringFromJSON("ID", data);
		return true;
	}
}
