/*
 * Posts a wall message for a group to /add_wall_message, with a type, a reference ID and a
 * picture. The request fields are set before sending. processJSON fills pictureURL from the reply,
 * and getPictureURL reads it afterwards.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddWallMessages extends SyncHandlerAuth {

	private String groupID = "";
	private String message = "";
	private String messageType = "";
    private String refID = "";
    private String picture = "";
    private String pictureURL = "";

    public SyncHandlerAddWallMessages(Context ctx, SyncHandlerDelegate delegate){
		super(ctx, delegate);
	}

    public String getPictureURL(){
        return pictureURL;
    }

    /**
     * Parses refID with Integer.valueOf and unboxes it, so "42" gives 42. If setRefID was never
     * called or got non-numeric text, this throws NumberFormatException.
     */
    public int getRefID(){
        return Integer.valueOf(refID);
    }

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}



    public void setRefID(String refID)
    {
        this.refID = refID;
    }

    public void setPicture (String picture) {
        this.picture = picture;
    }

	@Override
	protected String getMethod() {
		return "/add_wall_message";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
		data.put("Message", message);
		data.put("MessageType", messageType);

        // RefID is sent as the raw string, not as the parsed int.
        data.put("RefID", refID);
        data.put("Picture", picture);

	}

    @Override
    protected boolean processJSON(JsonNode json) {
        pictureURL = stringFromJSON("PictureURL", json);

	    return true;
	}

}
