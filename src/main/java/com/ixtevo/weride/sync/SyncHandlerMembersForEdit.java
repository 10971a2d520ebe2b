/*
 * Loads a group's member list in the form used for editing. The group ID goes out as GroupID, and
 * each element of the reply becomes a User with identity, picture, country, a pending value and
 * motorcycle info. Unlike the plain member list, it also reads Pendent.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerMembersForEdit extends SyncHandlerAuth {
	private String groupID = "";
	private ArrayList<User> users = new ArrayList<User>();
	
	public SyncHandlerMembersForEdit(Context ctx, SyncHandlerDelegate delegate) {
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
		return "/get_group_members_foredit";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		data.put("GroupID", groupID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Cleared so that repeated calls replace the list instead of appending to it.
		users.clear();
		
		for (JsonNode obj : data) {
			User u = new User();
			u.setID(stringFromJSON("ID", obj));
			u.setUserID(stringFromJSON("UserID", obj));
			u.setUserName(stringFromJSON("Username", obj));
			u.setPictureURL(stringFromJSON("Picture", obj));
			u.setCountry(stringFromJSON("CountryName", obj));
			// The reply's Pendent field is stored as an int through setPending.
			u.setPending(intFromJSON("Pendent", obj));
			u.setHasMoto(booleanFromJSON("HasMoto", obj));
            
			// The Moto text is read only when HasMoto is true; otherwise the description is set to
			// an empty string, so every user ends up with a description.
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
