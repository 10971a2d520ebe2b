/*
 * Sends /set_group_admin with the GroupID and AdminID from the setters, beside the UserID that
 * SyncHandlerAuth adds. Both IDs default to empty strings if their setters are skipped, and no
 * reply fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerChangeGroupAdmin extends SyncHandlerAuth {

    private String groupID = "";
    private String adminID = "";

    public SyncHandlerChangeGroupAdmin(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setAdminID(String adminID) {
        this.adminID = adminID;
    }

    @Override
    protected String getMethod() {
        return "/set_group_admin";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);
        data.put("AdminID", adminID);
    }

}
