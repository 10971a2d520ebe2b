/*
 * Sends /delete_photo_group with a GroupID and the photo's URL under PhotoUrl, together with
 * SyncHandlerAuth's UserID. Both values come from setters and default to empty strings; no reply
 * fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeletePhotoGroup extends SyncHandlerAuth {

    private String groupID = "";
    private String imageURL = "";

    public SyncHandlerDeletePhotoGroup(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    @Override
    protected String getMethod() {
        return "/delete_photo_group";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("GroupID", groupID);
        // The photo is identified by its URL rather than by an ID, so the string must match what
        // the server stores.
        data.put("PhotoUrl", imageURL);
    }

}
