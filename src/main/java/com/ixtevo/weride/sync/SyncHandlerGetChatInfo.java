/*
 * Loads the details of one chat by its ID and rebuilds a Chat from the single reply object.
 * Whether the reply has a positive GroupID decides whether the chat is filled as a group chat or
 * as a one-to-one chat. The result is stored so getChat can return it after the request finishes.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Chat;

public class SyncHandlerGetChatInfo extends SyncHandlerAuth {

	private String chatID = "";
    private Chat chat = null; 
	
    public SyncHandlerGetChatInfo(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public Chat getChat() { return chat; }
    void setChat(Chat chat) { this.chat = chat; }
    
    public void setChatID(String chatID) { this.chatID = chatID; }
    public String getChatID() {
    	return chatID;
    }
    
    @Override
    protected String getMethod() {
        return "/get_chat_info";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	data.put("ChatID", chatID);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// A new Chat is built on each reply, so no field from an earlier result survives. getChat
    	// returns null until a reply has been processed.
    	Chat chat = new Chat();
    	
    	chat.setImageURL(stringFromJSON("Picture", data));
    	chat.setChatID(stringFromJSON("ID", data));
    	chat.setNumComments(intFromJSON("NumMessages", data));
    	chat.setTimeLastComment(dateTimeFromJSON("Modified", data));
    	chat.setLastComment(stringFromJSON("LastMessage", data));
    	chat.setGroupID(intFromJSON("GroupID", data));
    	// A positive GroupID marks a group chat: Title is the group name, the group fields are
    	// read, and the type is 0. For example, GroupID 0 takes the other branch, where Title is
    	// the other user's name and the type is 1.
    	if(chat.getGroupID() > 0) {
	    	chat.setGroupName(stringFromJSON("Title", data));
	    	chat.setGroupCity(stringFromJSON("City", data));
	    	chat.setIsPublic(booleanFromJSON("Public", data));
	    	chat.setNumMembers(intFromJSON("NumMembers", data));
	    	chat.setChatType(0);
    	} else {
    		chat.setUserName(stringFromJSON("Title", data));
    		chat.setChatType(1);
    	}
    	// Mute and removal flags are read in both cases, after the branch.
    	chat.setIsMute(booleanFromJSON("IsMute", data));
    	chat.setCanBeRemoved(booleanFromJSON("Remove", data));
    	
    	// The result is published only after every field is set, so getChat never returns a
    	// half-filled Chat.
    	setChat(chat);
    	
        return true;
    }
}
