/*
 * Fetches banned users from the same endpoint as the banned-users handler. Each response element
 * is turned into a User that also carries the record ID. The motorcycle description is blanked for
 * users without a motorcycle, and the results go into one reusable list.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerGetBloquedUsers extends SyncHandlerAuth{
	private ArrayList<User> users = new ArrayList<User>();

	public SyncHandlerGetBloquedUsers(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public ArrayList<User> getUsers() { return users; }

	@Override
	protected String getMethod() {
		return "/get_banned_users";
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		users.clear();
		for(JsonNode obj : data) {
			User user = new User();

			user.setID(stringFromJSON("ID", obj));
			user.setUserID(stringFromJSON("UserID", obj));
			user.setUserName(stringFromJSON("Username", obj));
			user.setPictureURL(stringFromJSON("Picture", obj));
			user.setCountry(stringFromJSON("CountryName", obj));
			user.setMotoDesc(stringFromJSON("Moto", obj));
			user.setHasMoto(booleanFromJSON("HasMoto", obj));

			// Any Moto text is discarded when HasMoto is false. For example, HasMoto false with
			// Moto "X" leaves an empty description.
			if(!user.getHasMoto()){
				user.setMotoDesc("");
			}

			users.add(user);
		}
		return true;
	}
	}
