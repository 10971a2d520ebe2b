/*
 * Posts a comment to /add_wall_comment. The strings from setGroupID, setMessage and setTheWallID
 * go out as GroupID, Comment and MessageID next to SyncHandlerAuth's UserID; each is empty if its
 * setter is not called.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddWallComment extends SyncHandlerAuth {

	private String groupID = "";
	private String message = "";
	private String theWallID = "";
	
	public SyncHandlerAddWallComment (Context ctx, SyncHandlerDelegate delegate){
		super(ctx, delegate);
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	public void setTheWallID (String theWall) {
		this.theWallID = theWall;
	}
	@Override
	protected String getMethod() {
		return "/add_wall_comment";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
		data.put("Comment", message);
		// The wall entry being answered is sent under the MessageID key.
		data.put("MessageID", theWallID);
	}

}
