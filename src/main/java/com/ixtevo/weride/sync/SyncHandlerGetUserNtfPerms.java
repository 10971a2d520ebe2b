/*
 * Reads notification permissions from /get_user_notifications_perms and keeps them as a single
 * string.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

public class SyncHandlerGetUserNtfPerms extends SyncHandlerAuth {

    private String notificationsPerms = "";

    public SyncHandlerGetUserNtfPerms(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getNotificationsPerms() {
        return notificationsPerms;
    }

    @Override
    protected String getMethod() {
        return "/get_user_notifications_perms";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Reads the lower-case notifications_perms key and keeps the value as a string, whereas
        // the config handler reads Notifications as an int.
        notificationsPerms = stringFromJSON("notifications_perms", data);
        return true;
    }
}
