/*
 * Reads the count of unread chat messages, which the server sends as the string field
 * "num_not_readed".
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerGetNotReadedChatMessages extends SyncHandlerAuth {

    private int notReadedChatMessages = 0;

	public SyncHandlerGetNotReadedChatMessages(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public int getNotReadedChatMessages() {
		return notReadedChatMessages;
	}
		
	@Override
	protected String getMethod() {
		return "/get_not_readed_chat_messages";
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// A null or empty value counts as zero. Any other text goes through Integer.valueOf, which
		// throws NumberFormatException for text such as "3a".
		String tmp = stringFromJSON("num_not_readed", data);
        if(tmp != null && !tmp.equalsIgnoreCase(""))
            notReadedChatMessages = Integer.valueOf(tmp);
        else
            notReadedChatMessages = 0;
		return true;
	}
}
