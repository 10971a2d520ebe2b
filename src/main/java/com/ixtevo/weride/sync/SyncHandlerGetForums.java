/*
 * Lists the forum chats, optionally limited to one group and filtered by a search string. The
 * request sets a fixed Forum flag on the shared chat-list endpoint. Each response element becomes
 * a Forum with its title, ID, last change, unread count, sender, removal and mute flags.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Forum;

import java.util.ArrayList;

public class SyncHandlerGetForums extends SyncHandlerAuth {

	private String groupID = "";
    private String search = "";
    private ArrayList<Forum> forums = new ArrayList<Forum>();
	
    public SyncHandlerGetForums(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getGroupID() { return groupID; }
    public void setGroupID(String groupID) { this.groupID = groupID; }

    public String getSearch() { return search; }
    public void setSearch(String search) { this.search = search; }

    public ArrayList<Forum> getForums() { return forums; }
    
    @Override
    protected String getMethod() {
        return "/get_chats";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	// groupID and search are sent as strings, and an empty string is sent when a setter was
    	// never called.
    	data.put("GroupID", groupID);
    	data.put("Search", search);
    	// This flag asks the shared chat-list endpoint for forum chats; the generic chat-list
    	// handler omits it.
    	data.put("Forum", "1");
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// The forums list is cleared before parsing, so each reply fully replaces the previous
    	// results.
    	forums.clear();
    	for(JsonNode obj : data) {
    		Forum forum = new Forum();
    		forum.setTitle(stringFromJSON("Title", obj));
    		forum.setForumID(stringFromJSON("ID", obj));	
    		forum.setModified(dateTimeFromJSON("Modified", obj));
    		// Holds the per-forum count of unread messages as reported by the reply.
    		forum.setNumNotReadedMessages(intFromJSON("NumNotReadedMessages", obj));
    		forum.setFromUserID(stringFromJSON("FromUserID", obj));
    		forum.setFromUserName(stringFromJSON("FromUserName", obj));
    		forum.setCanBeRemoved(booleanFromJSON("Remove", obj));
    		forum.setMute(booleanFromJSON("IsMute", obj));

    		forums.add(forum);
    	}
        return true;
    }
}
