/*
 * Sends /delete_forum with the ForumID from setForumID plus the UserID added by SyncHandlerAuth.
 * The ID defaults to an empty string, and no reply fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteForum extends SyncHandlerAuth {

    private String forumID = "";

    public SyncHandlerDeleteForum(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getForumID() {
        return forumID;
    }

    public void setForumID(String forumID) {
        this.forumID = forumID;
    }

    @Override
    protected String getMethod() {
        return "/delete_forum";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("ForumID", forumID);
    }

}
