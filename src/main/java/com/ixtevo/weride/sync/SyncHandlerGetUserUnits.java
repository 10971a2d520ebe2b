/*
 * Fetches the distance units from /get_user_units and stores them as a string.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerGetUserUnits extends SyncHandlerAuth {
    private String userUnits = "";

    public SyncHandlerGetUserUnits(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getUserUnits() {
        return userUnits;
    }

    @Override
    protected String getMethod() {
        return "/get_user_units";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Passes "0" as the third argument and keeps the value as text, whereas the config handler
        // narrows Units to a short.
        this.userUnits = this.stringFromJSON("Units", data, "0");
        return true;
    }
}
