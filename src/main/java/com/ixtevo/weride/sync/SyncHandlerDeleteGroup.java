/*
 * Sends /del_group with the GroupID from setGroupID plus the UserID added by SyncHandlerAuth. The
 * ID defaults to an empty string, and no reply fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteGroup extends SyncHandlerAuth {

    private String groupID = "";

    public SyncHandlerDeleteGroup(Context ctx, SyncHandlerDelegate delegate){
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
        return "/del_group";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);
    }

}
