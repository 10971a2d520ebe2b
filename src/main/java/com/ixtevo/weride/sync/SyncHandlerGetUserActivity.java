/*
 * Fetches a page of timeline entries from /get_user_timeline and maps each reply element to an
 * Activity. The limit and offset given to the setters are added after the inherited request
 * fields. processJSON rebuilds the single activities list that getActivities hands out.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Activity;

import java.util.ArrayList;

public class SyncHandlerGetUserActivity extends SyncHandlerAuth {
    /**
     * This list is the same instance for the handler's whole lifetime. It is cleared at the start
     * of each processJSON call, so earlier references see the new contents.
     */
    private ArrayList<Activity> activities = new ArrayList<>();
    /**
     * Both values default to 0 and are sent as they are when the setters are never called.
     */
    private int limit=0;
    private int offset=0;

    public SyncHandlerGetUserActivity(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public ArrayList<Activity> getActivities() { return this.activities; }

    public void setLimit(int limit) { this.limit = limit; }

    public void setOffset(int offset) { this.offset = offset; }

    @Override
    protected String getMethod() {
        return "/get_user_timeline";
    }

    @Override
    protected void fillRequestParams(ObjectMapper om, ObjectNode data) {
        super.fillRequestParams(om, data);
        data.put("Limit", this.limit);
        data.put("Offset", this.offset);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        this.activities.clear();
        Activity a;

        // Each array element becomes one Activity, kept in reply order. Every element is read for
        // the fields of every kind: group, route, motorcycle, friend, chat and product, whether or
        // not they are present.
        for(JsonNode obj : data ) {
            a = new Activity();
            a.setRequestID( this.stringFromJSON("RequestID", obj) );
            a.setUserID( this.stringFromJSON("UserID", obj) );
            a.setUserName( this.stringFromJSON("UserName", obj) );
            a.setPictureUserURL( this.stringFromJSON("Picture", obj) );
            a.setTypeRequest( this.stringFromJSON("RequestType", obj) );
            // RequestDate is the only value parsed as a date, and Public further down is the only
            // boolean. Every other field, including counts, distances, times and prices, is kept
            // as a string.
            a.setDate( this.dateFromJSON("RequestDate", obj) );
            a.setGroupID( this.stringFromJSON("GroupID", obj) );
            a.setGroupName( this.stringFromJSON("GroupName", obj) );
            a.setLinkID( this.stringFromJSON("LinkID", obj) );
            a.setRouteID( this.stringFromJSON("RouteID", obj) );
            a.setRouteName( this.stringFromJSON("RouteName", obj) );
            a.setPhotoURL( this.stringFromJSON("PhotoUrl", obj) );
            a.setRefID(this.stringFromJSON("RefID", obj) );
            a.setPublic( this.booleanFromJSON("Public", obj) );
            a.setGroupNumMembers( this.stringFromJSON("GroupNumMembers", obj) );
            a.setGroupCity( this.stringFromJSON("GroupCity", obj) );
            a.setGroupCategory( this.stringFromJSON("GroupCategory", obj) );
            a.setGroupPicture( this.stringFromJSON("GroupPicture", obj) );
            a.setRouteDistance( this.stringFromJSON("RouteDistance", obj) );
            a.setRouteTime (this.stringFromJSON("RouteTime", obj) );
            a.setRouteCategory (this.stringFromJSON("RouteCategory", obj) );
            a.setChatName( this.stringFromJSON("ChatName", obj) );
            a.setMotoID( this.stringFromJSON("MotoID", obj) );
            a.setMotoBrand( this.stringFromJSON("MotoBrand", obj) );
            a.setMotoModel( this.stringFromJSON("MotoModel", obj) );
            a.setMotoYear( this.stringFromJSON("MotoYear", obj) );
            a.setMessage ( this.stringFromJSON("Message", obj) );
            a.setFriendID( this.stringFromJSON("FriendID", obj) );
            a.setFriendName( this.stringFromJSON("FriendName", obj) );
            a.setFriendPicture( this.stringFromJSON("FriendPicture", obj) );
            // The Product keys fill the WeShopAd setters: picture, name, previous price and
            // current price.
            a.setWeShopAdProductImage (this.stringFromJSON("ProductPicture", obj) );
            a.setWeShopAdProductName( this.stringFromJSON("ProductName", obj) );
            a.setWeShopAdProductPreviousPrice( this.stringFromJSON("ProductPreviousPrice", obj) );
            a.setWeShopAdProductCurrentPrice( this.stringFromJSON("ProductCurrentPrice",obj) );

            this.activities.add(a);
        }

        // Always returns true after the loop.
        return true;
    }
}
