/*
 * Requests suggested groups for a user and a country code from /get_suggested_groups and parses
 * the reply into Group objects kept in one reused list. Unlike the other handlers here, it extends
 * SyncHandler directly rather than SyncHandlerAuth, and it sends the user ID itself as a request
 * field.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Group;

import java.util.ArrayList;

public class SyncHandlerGetSuggestedGroups extends SyncHandler {

    /**
     * Both fields start empty, so a request sent without the setters carries empty strings, not
     * nulls.
     */
    private String countryCode = "";
    private String userID = "";

    private ArrayList<Group> groups = new ArrayList<>();

    public SyncHandlerGetSuggestedGroups(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    @Override
    protected String getMethod() {
        return "/get_suggested_groups";
    }

    @Override
    protected void fillRequestParams(ObjectMapper om, ObjectNode data) {
        super.fillRequestParams(om, data);
        data.put("UserID", this.userID);
        data.put("CountryCode", this.countryCode);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Clearing first means the list from getGroups reflects only the latest reply, one Group
        // per element in reply order.
        this.groups.clear();
        Group g;

        for(JsonNode obj : data ) {
            g = new Group();
            g.setGroupID(this.stringFromJSON("ID", obj));
            g.setGroupName(this.stringFromJSON("Name", obj));
            g.setCity(this.stringFromJSON("City", obj));
            g.setCategoryID(this.stringFromJSON("CategoryID", obj));
            g.setCategoryName(this.stringFromJSON("CategoryName", obj));
            g.setNumMembers(this.intFromJSON("NumMembers", obj));
            g.setDescription(this.stringFromJSON("Description", obj));
            g.setPictureURL(this.stringFromJSON("Picture", obj));
            g.setLongitude(this.doubleFromJSON("Longitude", obj));
            g.setLatitude(this.doubleFromJSON("Latitude", obj));
            // The NumWeSpotActive key is read as a boolean into the active flag.
            g.setIsActive( this.booleanFromJSON("NumWeSpotActive", obj) );
            g.setIsPublic( this.booleanFromJSON("Public", obj) );
            g.setIsOwner( this.booleanFromJSON("IsOwner", obj) );
            // Every group parsed by this handler is flagged as suggested.
            g.setSuggested(true);
            this.groups.add( g );
        }

        return true;
    }
}
