/*
 * Uploads a file attached to a reference ID by posting the reference, type and file content to
 * add_file. From a successful reply it takes the stored file's URL, ID and uploader and wraps them
 * in a WRImage that callers fetch with getImage after syncDone.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.WRImage;

public class SyncHandlerAddFile extends SyncHandlerAuth {
	
	private String refID = "";
	private String type = "";
	private String file = "";
	private String fileID = "";
	private String userID = "";
	private WRImage image = null;
	private String url = "";

	public SyncHandlerAddFile(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public String getRefID() {
		return this.refID;
	}
	public void setRefID(String value) {
		this.refID = value;
	}
	public String getType() {
		return this.type;
	}
	public void setType(String value) {
		this.type = value;
	}
	public String getFile() {
		return this.file;
	}
	public String getFileID() {
		return this.fileID;
	}
	public void setFile(String value) {
		this.file = value;
	}
	public String getUserID() {
		return this.userID;
	}

	public void setUserID(String value) {
		this.userID = value;
	}
	public String getFileUrl() {
		return this.url;
	}
	public WRImage getImage(){
		return image;
	}
	public void setImage(WRImage image){
		this.image = image;
	}

	@Override
	protected String getMethod() {
		return "/add_file";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		// Only RefID, Type and File are added here; userID is not part of this request.
		super.fillRequestParams(mapper, data);
		data.put("RefID", refID);
		data.put("Type", type);
		data.put("File", file);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Overwrites userID with the server's value even if setUserID was called. A reply without
		// one of these keys leaves that field empty. For example, File "u", FileID "7" and UserID
		// "3" give WRImage("7", "3", "u").
		url = stringFromJSON("File", data);
		fileID = stringFromJSON("FileID", data);
		userID = stringFromJSON("UserID", data);
		// This local shadows the field; setImage on the next line is what stores it.
		WRImage image = new WRImage(this.fileID, this.userID, this.url);
		this.setImage(image);
		return true;
	}
}
