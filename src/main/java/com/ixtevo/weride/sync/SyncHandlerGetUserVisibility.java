/*
 * Fetches the visibility setting from /get_user_visibility and keeps it as a string.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerGetUserVisibility extends SyncHandlerAuth {

    private String visibility = "";

    public SyncHandlerGetUserVisibility(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getVisibility() {
        return visibility;
    }

    @Override
    protected String getMethod() {
        return "/get_user_visibility";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Reads the lower-case visibility key. Before the first reply is processed, the field
        // holds the empty string.
        visibility = this.stringFromJSON("visibility", data);
        return true;
    }
}
