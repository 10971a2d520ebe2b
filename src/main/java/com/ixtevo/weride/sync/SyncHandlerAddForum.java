/*
 * Creates a forum in a group through the same add_chat endpoint that direct chats use, with the
 * recipient always empty. On success the new ID is kept as forumID for the delegate.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddForum extends SyncHandlerAuth {

    private String groupID = "";
    private String title = "";
    private String forumID = "";

    public SyncHandlerAddForum(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getGroupID() {
        return this.groupID;
    }

    public void setGroupID(String value) {
        this.groupID = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getForumID() {
        return this.forumID;
    }

    @Override
    protected String getMethod() {
        return "/add_chat";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // The recipient is always empty here; only GroupID and Title vary between calls.
        data.put("ToUserID", "");
        data.put("GroupID", groupID);
        data.put("Title", title);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // A reply without "ID" leaves forumID empty.
        this.forumID = stringFromJSON("ID", data);
        return true;
    }
}
