/*
 * Reads the count of unread chat messages from the num_not_readed field and keeps it for
 * getNumChatsNotReaded.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerNotReadedChatMessages extends SyncHandlerAuth {
	/**
	 * Stays 0 until a response is processed.
	 */
	private int numChatsNotReaded = 0;
	
	public SyncHandlerNotReadedChatMessages(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public int getNumChatsNotReaded() {
		return numChatsNotReaded;
	}
	
	@Override
	protected String getMethod() {
		return "/get_not_readed_chat_messages";
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Overwritten with each response; always reports success.
		numChatsNotReaded = intFromJSON("num_not_readed", data);
		
		return true;
	}
}
