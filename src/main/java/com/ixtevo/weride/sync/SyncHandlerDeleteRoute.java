/*
 * Sends /del_route with the RouteID from setRouteID plus the UserID added by SyncHandlerAuth. The
 * ID defaults to an empty string, and no reply fields are read here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerDeleteRoute extends SyncHandlerAuth {

    private String routeID = "";

    public SyncHandlerDeleteRoute(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    @Override
    protected String getMethod() {
        return "/del_route";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("RouteID", routeID);
    }

}
