/*
 * Asks the server for the current store version of the app. The request carries a fixed device
 * type after the parent's parameters. The reply is logged, and its Version field is kept for
 * getCurrentVersion.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Utils.WRLog;

public class SyncHandlerGetCurrentVersion extends SyncHandlerAuth {

	private String currentVersion = "";
	
	public SyncHandlerGetCurrentVersion(Context ctx, SyncHandlerDelegate delegate) {

		super(ctx, delegate);
	}
	

	@Override
	protected String getMethod() {
		return "/getCurrentStoreVersion";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);

		// DeviceType is sent as a number, not as a string.
		o_put:
		data.put("DeviceType", 2);
		
	}

	
	@Override
	protected boolean processJSON(JsonNode data) {
		WRLog.e("NODE", "getCurrentStoreVersion Info: " + data);

		// currentVersion stays an empty string until a reply has been processed.
		currentVersion = stringFromJSON("Version", data);

		return true;
	}

	public String getCurrentVersion(){
		return currentVersion;
	}
}
