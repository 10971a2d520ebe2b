/*
 * Posts a message to an existing chat or forum through add_chat_message. Callers set the forum ID,
 * text, message type and optionally a route reference and picture data before calling start. Every
 * field defaults to an empty string and is sent even when unset.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddForumMessage extends SyncHandlerAuth {
    private String forumID = "";
    private String type = "";
    private String routeID = "";
    private String pictureData = "";
    private String message = "";

    public SyncHandlerAddForumMessage(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getForumID() {
        return this.forumID;
    }
    public void setForumID(String value) {
        this.forumID = value;
    }
    public String getMessage() {
        return this.message;
    }
    public void setMessage(String value) {
        this.message = value;
    }

    public String getRouteID() {
        return this.routeID;
    }
    public void setRouteID(String value) {
        this.routeID = value;
    }

    public String getType() {
        return this.type;
    }
    public void setType(String value) {
        this.type = value;
    }

    public String getPictureData() {
        return this.pictureData;
    }
    public void setPictureData(String value) {
        this.pictureData = value;
    }

    @Override
    protected String getMethod() {
        return "/add_chat_message";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // Field names differ from the server keys: forumID goes as ChatID, type as MessageType,
        // routeID as RefID and pictureData as Picture.
        data.put("ChatID", this.forumID);
        data.put("Message", this.message);
        data.put("MessageType", this.type);
        data.put("RefID", this.routeID);
        data.put("Picture",this.pictureData);
    }

}
