/*
 * Adds users to a group by posting the group ID and an array of the members' IDs to
 * add_group_members. It reads nothing back from the reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerAddMembers extends SyncHandlerAuth {
    private String groupID = "";
    private ArrayList<User> members = new ArrayList<>();

    public SyncHandlerAddMembers(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String value) {
        this.groupID = value;
    }

    public ArrayList<User> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<User> value) {
        this.members = value;
    }

    @Override
    protected String getMethod() {
        return "/add_group_members";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);

        // IDs go into the array in list order, duplicates included. An empty list sends an empty
        // array, and members must not be null or the loop throws.
        ArrayNode arr = mapper.createArrayNode();
        for (User u : members)
            arr.add(u.getID());

        // set attaches the array node as the value of the Members key.
        data.set("Members", arr);
    }
}
