/*
 * Asks /add_group_public_member to add the user to a public group, sending the UserID that
 * SyncHandlerAuth puts plus the GroupID from setGroupID; no processJSON override reads the reply
 * here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddToPublicGroup extends SyncHandlerAuth {

    private String groupID = "";

    public SyncHandlerAddToPublicGroup(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    @Override
    protected String getMethod() {
        return "/add_group_public_member";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);
    }
}
