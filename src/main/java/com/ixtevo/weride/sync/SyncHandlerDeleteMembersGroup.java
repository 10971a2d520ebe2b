/*
 * Asks /del_group_members to remove users from a group. GroupID goes in as a string and the users'
 * IDs go in as a Members array, beside SyncHandlerAuth's UserID.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerDeleteMembersGroup extends SyncHandlerAuth {

    private String groupID = "";
    private ArrayList<User> members = new ArrayList<User>();

    public SyncHandlerDeleteMembersGroup(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public ArrayList<User> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<User> members) {
        this.members = members;
    }

    @Override
    protected String getMethod() {
        return "/del_group_members";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);

        // Builds the array in list order from each User's getID. An empty members list still sends
        // an empty Members array, and the list must not be null because the loop iterates it.
        ArrayNode arr = mapper.createArrayNode();
        for (User u : members) {
            arr.add(u.getID());
        }
        data.set("Members", arr);
    }

}
