/*
 * Loads the members of the group set through setGroupID. The reply is parsed into a fresh list of
 * Users with ID, name, picture, country and motorcycle info. It matches the edit variant except
 * that no pending value is read.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerMemebersOfGroup extends SyncHandlerAuth {
	private String groupID = "";
	private ArrayList<User> users = new ArrayList<User>();
	
	public SyncHandlerMemebersOfGroup(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}
	
	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public ArrayList<User> getUsers() {
		return users;
	}

	@Override
	protected String getMethod() {
		return "/get_group_members";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Emptied first, so the list reflects only the latest reply.
		users.clear();
		
		for (JsonNode obj : data) {
			User u = new User();
			u.setID(stringFromJSON("ID", obj));
			u.setUserID(stringFromJSON("UserID", obj));
			u.setUserName(stringFromJSON("Username", obj));
			u.setPictureURL(stringFromJSON("Picture", obj));
			u.setCountry(stringFromJSON("CountryName", obj));
			u.setHasMoto(booleanFromJSON("HasMoto", obj));
            
			// Moto is read only for users flagged with HasMoto; the rest get an empty description
			// rather than whatever the reply holds.
			if (u.getHasMoto()) {
				u.setMotoDesc(stringFromJSON("Moto", obj));
			} else {
				u.setMotoDesc("");
			}
			
			users.add(u);
        }

		return true;
	}
}
