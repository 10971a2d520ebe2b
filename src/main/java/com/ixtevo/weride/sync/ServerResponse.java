/*
 * Holds the result of one API call: a success flag, an error code, a message and the "data" node.
 * parseFromStream builds one from the JSON body and turns any read or parse failure into a failed
 * response rather than throwing. SyncHandler.receiveThreaded therefore always gets a value to act
 * on.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtevo.weride.R;

import java.io.InputStream;

public class ServerResponse {
	private boolean success = false;
	private String msg = "";
	private int errorCode = -1;
	private JsonNode data = null;

	public ServerResponse(boolean success, int errorCode, String msg, JsonNode data) {
		this.success = success;
		this.errorCode = errorCode;
		this.msg = msg;
		this.data = data;
	}
	public boolean getSuccess() { return success; }
	public String getMsg() { return msg; }
	public JsonNode getData() { return data; }
	public int getErrorCode() { return errorCode; }

	public static ServerResponse parseFromStream(Context ctx, ObjectMapper mapper, InputStream instream) {
		boolean success;
		String msg;
		int errorCode;
		JsonNode data;
		
		try {
			JsonNode json = mapper.readTree(instream);
			System.out.println("Response: " +  json.toString());
			// A missing "success" reads as false, a missing "msg" as "" and a missing "errorCode"
			// as -1. data stays null when "data" is absent.
			success = SyncHandler.booleanFromJSON("success", json);
			msg = SyncHandler.stringFromJSON("msg", json);
			errorCode = SyncHandler.intFromJSON("errorCode", json, -1);
			data = json.get("data");
		} catch(Exception e) {
			// Any read or parse failure becomes a failed response with code 10000 and the
			// localized connection error, so callers never get an exception from here.
			success = false;
			errorCode = 10000;
			msg = ctx.getString(R.string.connectionErrorMsg);
			data = null;
			e.printStackTrace();
		}
		return new ServerResponse(success, errorCode, msg, data);
	}
}
