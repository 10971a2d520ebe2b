/*
 * Sends an "/unban_user" request for one user ID and parses no reply; the caller sets the ID
 * before the request.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUnlockUser extends SyncHandlerAuth {

    private String userIDToUnlock;

    public SyncHandlerUnlockUser(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        userIDToUnlock = "";
    }

    public String getUserIDToUnlock() {
        return userIDToUnlock;
    }

    public void setUserIDToUnlock(String userIDToUnlock) {
        this.userIDToUnlock = userIDToUnlock;
    }

    @Override
    protected String getMethod()
    {
        return "/unban_user";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);
        // The value of userIDToUnlock is sent under the "BannedUserID" key, as an empty string if
        // it was never set.
        root.put("BannedUserID", userIDToUnlock);
    }
}
