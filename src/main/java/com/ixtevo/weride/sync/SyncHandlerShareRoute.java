/*
 * Sends a "/share_route" request naming a route, a target user and a group; no reply is parsed
 * here. All three IDs start empty and are always sent, so the caller sets whichever apply and the
 * rest go out as empty strings.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerShareRoute extends SyncHandlerAuth {

    private String routeID;
    private String toUserID;
    private String groupID;

    public SyncHandlerShareRoute(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        routeID = "";
        toUserID = "";
        groupID = "";
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getToUserID() {
        return toUserID;
    }

    public void setToUserID(String toUserID) {
        this.toUserID = toUserID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    @Override
    protected String getMethod()
    {
        return "/share_route";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        // The parent's parameters go in first. Because ObjectNode.put replaces an existing key of
        // the same name, these three values win on any clash.
        super.fillRequestParams(mapper, root);
        root.put("RouteID", routeID);
        root.put("ToUserID", toUserID);
        root.put("GroupID",groupID);
    }
}
