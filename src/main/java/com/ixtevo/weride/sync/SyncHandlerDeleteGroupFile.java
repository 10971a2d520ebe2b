/*
 * Sends /delete_group_file with a group ID and a file ID, and ignores the reply: processJSON
 * returns true without reading it.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.managers.UserManagerWeRide;

public class SyncHandlerDeleteGroupFile extends SyncHandlerAuth {

    /**
     * Both IDs start as null; if a setter is skipped, Jackson's put writes a JSON null for that
     * key.
     */
    private String groupID = null;
    private String fileID = null;


    public SyncHandlerDeleteGroupFile(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public void setGroup(String groupID){
        this.groupID = groupID;
    }

    public String getGroup(){
        return groupID;
    }

    public void setFileID(String fileID){
        this.fileID = fileID;
    }

    public String getfileID(){
        return fileID;
    }

    @Override
    protected String getMethod() {
        return "/delete_group_file";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);
        data.put("FileID", fileID);
        // This runs after super, so the value from UserManagerWeRide replaces the UserID that
        // SyncHandlerAuth put from Globals into the same object.
        data.put("UserID", UserManagerWeRide.getInstance().getUserID());
    }

    @Override
    protected boolean processJSON(JsonNode json) {
        return true;
    }
}
