/*
 * Asks /get_wespot whether a group's WeSpot is active. setGroupID supplies the group sent in the
 * request, and the reply's Active flag is stored for getActive.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerGetWeSpot extends SyncHandlerAuth {

    /**
     * Defaults to empty, so a request made without setGroupID sends an empty GroupID.
     */
    private String groupID = "";
    private boolean active = false;

    public SyncHandlerGetWeSpot(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public boolean getActive() {
        return active;
    }

    @Override
    protected String getMethod() {
        return "/get_wespot";
    }

    @Override
    protected void fillRequestParams(ObjectMapper om, ObjectNode data) {
        super.fillRequestParams(om, data);
        data.put("GroupID", groupID);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Overwritten by each reply; before the first reply, getActive returns false.
        this.active = this.booleanFromJSON("Active", data);
        return true;
    }
}
