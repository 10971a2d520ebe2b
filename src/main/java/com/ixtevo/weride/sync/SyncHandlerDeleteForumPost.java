/*
 * Sends /delete_forum_post, naming a post by its forum ID and message ID next to SyncHandlerAuth's
 * UserID. Both IDs come from setters and default to empty strings. Nothing from the reply is
 * stored here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteForumPost extends SyncHandlerAuth {

    private String forumID = "";
    private String messageID = "";

    public SyncHandlerDeleteForumPost(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getForumID() {
        return forumID;
    }

    public void setForumID(String forumID) {
        this.forumID = forumID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    @Override
    protected String getMethod() {
        return "/delete_forum_post";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("ForumID", forumID);
        // Both keys are sent even when one of them was left unset.
        data.put("MessageID", messageID);
    }

}
