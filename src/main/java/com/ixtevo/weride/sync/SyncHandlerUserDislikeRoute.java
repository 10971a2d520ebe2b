/*
 * Removes the user's like from a route by sending the route ID as RefID, with LikeType "3", to the
 * delete-like endpoint.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUserDislikeRoute extends SyncHandlerAuth {
    /**
     * Stays an empty string until setRouteID is called, and it is sent unchecked.
     */
    private String routeID = "";

    public SyncHandlerUserDislikeRoute(Context ctx, SyncHandlerDelegate delegate) {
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
        return "/del_like";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("RefID", routeID);
        // Sent as the string "3", the same value the like handler sends, so the two handlers must
        // stay in step.
        data.put("LikeType", "3");
    }
}
