/*
 * Sends /delete_chat with the ChatID from setChatID plus the UserID added by SyncHandlerAuth. The
 * ID defaults to an empty string, and no reply fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteChat extends SyncHandlerAuth {

    private String chatID = "";

    public SyncHandlerDeleteChat(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getChatID() {
        return chatID;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    @Override
    protected String getMethod() {
        return "/delete_chat";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("ChatID", chatID);
    }

}
