/*
 * Fetches the users banned for the signed-in account. Each element of the response becomes a User
 * holding ID, name, picture, country and motorcycle details. These are collected in one list that
 * callers read through getUsers after the request completes.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerGetBannedUsers extends SyncHandlerAuth {	
	private ArrayList<User> users = new ArrayList<User>();
	
	public SyncHandlerGetBannedUsers(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public ArrayList<User> getUsers() { return users; }
	
	@Override
	protected String getMethod() {
		return "/get_banned_users";
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// The list is cleared first, so a repeated request replaces the earlier results instead of
		// appending to them. Callers holding the returned list see this change, because getUsers
		// hands out the same object.
		users.clear();
		for(JsonNode obj : data) {
			User user = new User();

			user.setUserID(stringFromJSON("UserID", obj));
			user.setUserName(stringFromJSON("Username", obj));
			user.setPictureURL(stringFromJSON("Picture", obj));
			user.setCountry(stringFromJSON("CountryName", obj));
			user.setMotoDesc(stringFromJSON("Moto", obj));
			user.setHasMoto(booleanFromJSON("HasMoto", obj));
			users.add(user);
		}
		return true;
	}
}
