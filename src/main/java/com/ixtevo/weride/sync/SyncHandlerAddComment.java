/*
 * Posts a comment on a route to add_comment. The route's ID goes out as the reference, and the
 * type is fixed. It reads no fields back from the reply.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerAddComment extends SyncHandlerAuth {

    private String comment = "";
    private String routeID = "";

    public SyncHandlerAddComment(final Context ctx, final SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(final String value) {
        this.comment = value;
    }

    public String getRouteID() {
        return this.routeID;
    }

    public void setRouteID(final String value) {
        this.routeID = value;
    }

    @Override
    protected String getMethod() {
        return "/add_comment";
    }

    @Override
    protected void fillRequestParams(final ObjectMapper mapper, final ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // The route ID is sent under the generic RefID key.
        data.put("RefID", this.routeID);
        data.put("Comment", this.comment);
        // The comment type is always sent as the string "3", not as a number.
        data.put("CommentType", "3");
    }
}
