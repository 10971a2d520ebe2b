/*
 * Fetches the messages of one chat by its ID. Each response element becomes a ChatMessage holding
 * its text, sender, timestamps, picture, a reference ID with route details and a removal flag. All
 * of them are collected in one list that getChatMessages returns.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.ChatMessage;

import java.util.ArrayList;

public class SyncHandlerGetForumMessages extends SyncHandlerAuth {

	private String chatID = "";
	/**
	 * The same list object lives as long as the handler and is refilled by each reply, so a
	 * reference taken earlier shows the latest results.
	 */
	private ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	
	public SyncHandlerGetForumMessages(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}
	
	public String getChatID() { return chatID; }
	public void setChatID(String chatID) { this.chatID = chatID; }
	
	public ArrayList<ChatMessage> getChatMessages() { return chatMessages; }

	@Override
	protected String getMethod() {
		return "/get_chat_messages";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("ChatID", chatID);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// Clearing first keeps a repeated request from duplicating messages. An empty reply array
		// leaves the list empty.
		chatMessages.clear();
		// Iterating a JsonNode goes over array elements. For an object it goes over field values,
		// and for a plain value it yields nothing.
		for(JsonNode obj : data) {
			ChatMessage chatMessage = new ChatMessage();
			
			chatMessage.setID(stringFromJSON("ID", obj));
			chatMessage.setMessage(stringFromJSON("Message", obj));
			chatMessage.setChatID(stringFromJSON("ChatID", obj));
			chatMessage.setCreated(dateTimeFromJSON("Created", obj));
			chatMessage.setFromUserID(stringFromJSON("FromUserID", obj));
			chatMessage.setMessageType(intFromJSON("MessageType", obj));
			chatMessage.setModified(dateTimeFromJSON("Modified", obj));
			chatMessage.setPicture(stringFromJSON("Picture", obj));
			// RefID and the route fields are read for every message whatever its MessageType, so
			// non-route messages simply carry whatever the reply holds for them.
			chatMessage.setRefID(stringFromJSON("RefID", obj));
			chatMessage.setUserName(stringFromJSON("Username", obj));
			chatMessage.setUserPicture(stringFromJSON("UserPicture", obj));
			chatMessage.setRouteName(stringFromJSON("RouteName", obj));
			chatMessage.setRouteDistance(stringFromJSON("RouteDistance", obj));
			chatMessage.setRouteTime(stringFromJSON("RouteTime", obj));
			chatMessage.setRouteCategory(stringFromJSON("RouteCategory", obj));
			chatMessage.setCanBeRemoved(booleanFromJSON("Remove", obj));
			chatMessage.setUserID(stringFromJSON("UserID", obj));

			chatMessages.add(chatMessage);
		}
		return true;
	}
}
