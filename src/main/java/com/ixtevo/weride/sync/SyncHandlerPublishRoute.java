/*
 * Sends a "/publish_route" request that names one route by its ID. It does no reply parsing of its
 * own, so the caller only sets the route ID before the request.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerPublishRoute extends SyncHandlerAuth {

    /**
     * Empty by default, so an unset route goes out as "RouteID": "".
     */
    private String routeID;
    public SyncHandlerPublishRoute(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        routeID = "";

    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    @Override
    protected String getMethod()
    {
        return "/publish_route";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);
        root.put("RouteID", routeID);
    }
}
