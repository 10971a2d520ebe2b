/*
 * Lists the user's chats, optionally for one group and filtered by a search text. Each response
 * element becomes a Chat. A positive GroupID fills it as a group chat with type 0; otherwise it is
 * filled as a one-to-one chat with type 1. Results are kept in a reusable list returned by
 * getChats.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Chat;

import java.util.ArrayList;

public class SyncHandlerGetGenericChatList extends SyncHandlerAuth {

	/**
	 * An int here, and zero or less means no group filter.
	 */
	private int groupID = 0;
    private String search = "";
    private ArrayList<Chat> chats = new ArrayList<Chat>();
	
    public SyncHandlerGetGenericChatList(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public int getGroupID() { return groupID; }
    public void setGroupID(int groupID) { this.groupID = groupID; }

    public String getSearch() { return search; }
    public void setSearch(String search) { this.search = search; }

    public ArrayList<Chat> getChats() { return chats; }
    
    @Override
    protected String getMethod() {
        return "/get_chats";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	// The type of GroupID depends on this choice. For example, groupID 12 sends the number 12,
    	// while 0 or -3 sends an empty string, so the server gets no group.
    	if(groupID > 0) {
    		data.put("GroupID", groupID);
    	} else {
    		data.put("GroupID", "");
    	}
    	data.put("Search", search);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// The list is emptied first so that repeated requests do not pile up chats.
    	chats.clear();
    	for(JsonNode obj : data) {
    		Chat chat = new Chat();
    		
    		chat.setImageURL(stringFromJSON("Picture", obj));
    		chat.setChatID(stringFromJSON("ID", obj));
    		chat.setNumComments(intFromJSON("NumMessages", obj));
    		chat.setTimeLastComment(dateTimeFromJSON("Modified", obj));
    		chat.setLastComment(stringFromJSON("LastMessage", obj));
    		chat.setGroupID(intFromJSON("GroupID", obj));
    		// A GroupID of 0 or less in a response element marks a one-to-one chat, where Title
    		// holds the other user's name instead of a group name.
    		if(chat.getGroupID() > 0) {
	    		chat.setGroupName(stringFromJSON("Title", obj));
	    		chat.setGroupCity(stringFromJSON("City", obj));
	    		chat.setIsPublic(booleanFromJSON("Public", obj));
	    		chat.setNumMembers(intFromJSON("NumMembers", obj));
	    		chat.setChatType(0);
    		} else {
    			chat.setUserName(stringFromJSON("Title", obj));
	    		chat.setChatType(1);
    		}
    		chat.setIsMute(booleanFromJSON("IsMute", obj));
    		chat.setCanBeRemoved(booleanFromJSON("Remove", obj));

    		chats.add(chat);
    	}
        return true;
    }
}
