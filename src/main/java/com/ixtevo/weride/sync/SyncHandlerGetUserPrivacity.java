/*
 * Fetches the privacy setting from /get_user_privacity and keeps it as an int for getPrivacity.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerGetUserPrivacity extends SyncHandlerAuth {

    /**
     * Stays 0 until a reply has been processed.
     */
    private int privacity = 0;

    public SyncHandlerGetUserPrivacity(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public int getPrivacity() {
        return privacity;
    }

    @Override
    protected String getMethod() {
        return "/get_user_privacity";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        privacity = intFromJSON("Privacity", data);
        return true;
    }
}
