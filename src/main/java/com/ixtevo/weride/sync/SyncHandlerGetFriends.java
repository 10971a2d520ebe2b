/*
 * Fetches the friend list of the user whose ID is set with setUserFriendID. Each response element
 * becomes a User holding ID, mail, name, picture, country, motorcycle details and a favourite
 * flag. These are gathered in one list returned by getUsers.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;

public class SyncHandlerGetFriends extends SyncHandlerAuth {

	private String userFriendID = "";
    private ArrayList<User> users = new ArrayList<User>();
	
    public SyncHandlerGetFriends(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getUserFriendID() { return userFriendID; }
    public void setUserFriendID(String userFriendID) { this.userFriendID = userFriendID; }
    public ArrayList<User> getUsers() { return users; }
    
    @Override
    protected String getMethod() {
        return "/get_friends";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	// The ID goes out under the key UserFriendsID. An empty string is sent when no ID was set.
    	data.put("UserFriendsID", userFriendID);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// Clearing before the loop makes each reply replace the list's contents; callers share
    	// this list object through getUsers.
    	users.clear();
    	for(JsonNode obj : data) {
    		User user = new User();
    		
    		user.setID(stringFromJSON("ID", obj));
    		user.setUserID(stringFromJSON("UserID", obj));
            user.setMail(stringFromJSON("Mail", obj));
    		user.setUserName(stringFromJSON("Username", obj));
    		user.setPictureURL(stringFromJSON("Picture", obj));
    		user.setCountry(stringFromJSON("CountryName", obj));
    		user.setMotoDesc(stringFromJSON("Moto", obj));
    		user.setHasMoto(booleanFromJSON("HasMoto", obj));
    		// The favourite flag is read per friend from the Favorite field.
    		user.setFavorited(booleanFromJSON("Favorite", obj));
    		
    		users.add(user);
        }
        return true;
    }
}
