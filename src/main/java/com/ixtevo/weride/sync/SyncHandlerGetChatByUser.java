/*
 * Asks the server for the chat between the signed-in user and another user. The body carries the
 * other user's ID. The reply is read as a single object whose ID becomes the chat ID returned by
 * getChatID.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerGetChatByUser extends SyncHandlerAuth {

	private String toUserID = "";
    private String chatID = "";
	
    public SyncHandlerGetChatByUser(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getToUserID() { return toUserID; }
    public void setToUserID(String toUserID) { this.toUserID = toUserID; }

    public String getChatID() { return chatID; }
    
    @Override
    protected String getMethod() {
        return "/get_chat_by_users";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	data.put("ToUserID", toUserID);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// Reads ID from the top-level object, not from array elements. chatID stays an empty
    	// string until a reply is processed.
    	chatID = stringFromJSON("ID", data);
    	
        return true;
    }
}
