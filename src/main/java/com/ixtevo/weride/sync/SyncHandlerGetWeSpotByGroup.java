/*
 * Fetches the WeSpot for one group. The caller sets a group ID, and fillRequestParams sends it as
 * GroupID after the SyncHandlerAuth superclass has filled its own fields. processJSON copies the
 * response's Active flag, and one WeSpotUser per Positions entry, into a single WeSpot object that
 * getWeSpot hands back.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.WeSpot;
import com.ixtevo.weride.obj.WeSpotUser;

public class SyncHandlerGetWeSpotByGroup extends SyncHandlerAuth {
	private String groupID = "";
	/**
	 * Created once and reused: each processJSON call overwrites its active flag and rebuilds its
	 * user list in place, so a reference taken earlier from getWeSpot sees the newest data.
	 */
	private WeSpot weSpot = new WeSpot();
	
	public SyncHandlerGetWeSpotByGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}
		
	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public WeSpot getWeSpot() {
		return weSpot;
	}

	@Override
	protected String getMethod() {
		return "/get_wespot_by_group";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		weSpot.setActive(booleanFromJSON("Active", data));
		// Clearing first stops a second response from appending its users to those of an earlier
		// one.
		weSpot.GetWeSpotUsers().clear();
		
		// hasNonNull is false both for a missing key and for an explicit JSON null, so either case
		// leaves the user list empty while the method still returns true.
		if (data.hasNonNull("Positions")) {
			JsonNode arr = data.get("Positions");
			
			// Each Positions element becomes one user holding its coordinates, name, ID, active
			// flag and picture, added in response order.
			for (JsonNode p : arr) {
				WeSpotUser user = new WeSpotUser();				
				user.setLatitude(doubleFromJSON("Latitude", p));
				user.setLongitude(doubleFromJSON("Longitude", p));
				user.setUserName(stringFromJSON("UserName", p));
				user.setUserID(stringFromJSON("UserID", p));
				user.setActive(booleanFromJSON("Active", p));
                user.setPictureURL(stringFromJSON("Picture", p));
				
				weSpot.GetWeSpotUsers().add(user);
            }
		}

		return true;
	}
}
