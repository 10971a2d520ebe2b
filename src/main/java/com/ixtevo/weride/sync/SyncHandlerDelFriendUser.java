/*
 * Calls /del_relation with the UserID that SyncHandlerAuth adds and the other user's ID, which
 * comes from setUserFriendID and is sent as ToUserID. If that setter is not called, an empty
 * string is sent.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDelFriendUser extends SyncHandlerAuth {

    private String userFriendID = "";

    public SyncHandlerDelFriendUser(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getUserFriendID() {
        return userFriendID;
    }

    public void setUserFriendID(String userFriendID) {
        this.userFriendID = userFriendID;
    }

    @Override
    protected String getMethod() {
        return "/del_relation";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("ToUserID", userFriendID);
    }

}
