/*
 * Sends a "/set_chat_mute" request carrying one chat ID and a mute flag. No reply is parsed here,
 * so the caller sets both values before the request.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerSetChatMute extends SyncHandlerAuth {

    private String chatID;
    private boolean mute;

    public SyncHandlerSetChatMute(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        chatID = "";
        // A handler whose setMute was never called sends false, and one without a chat ID sends an
        // empty string.
        mute = false;
    }

    public String getChatID() {
        return chatID;
    }

    public void setChatID(String chatID) {
        this.chatID = chatID;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    protected String getMethod()
    {
        return "/set_chat_mute";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);
        root.put("ChatID", chatID);
        // The boolean goes through setParamBool rather than root.put, matching the other boolean
        // parameters.
        this.setParamBool("Mute", mute, root);
    }
}
