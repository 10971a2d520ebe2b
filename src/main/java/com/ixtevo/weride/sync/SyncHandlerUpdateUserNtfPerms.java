/*
 * Sends the user's notification permissions as a single string in the Notifications field.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUpdateUserNtfPerms extends SyncHandlerAuth {

    /**
     * Sent to the server unchanged, with no parsing or checking here. It stays an empty string if
     * setNotifications is never called.
     */
    private String notifications = "";

    public SyncHandlerUpdateUserNtfPerms(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getNotifications() {
        return notifications;
    }
    public void setNotifications(String notifications) {
        this.notifications = notifications;
    }

    @Override
    protected String getMethod() {
        return "/update_user_notifications_perms";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        data.put("Notifications", notifications );
    }
}
