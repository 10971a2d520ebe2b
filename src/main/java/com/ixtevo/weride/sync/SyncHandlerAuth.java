/*
 * Base for requests that carry the user. After the parent fills its parameters it adds UserID from
 * Globals, and subclasses call it first so their own keys come after it.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;

public class SyncHandlerAuth extends SyncHandler {

    public SyncHandlerAuth(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data)
    {
        super.fillRequestParams(mapper, data);
        data.put("UserID", Globals.getUserID());
    }

}
