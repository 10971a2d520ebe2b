/*
 * Sends the user's units setting as a string under the Units key.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUpdateUserUnits extends SyncHandlerAuth {

    /**
     * Can only be set, since the class has no getter. An empty string is sent if setUnits is never
     * called.
     */
    private String units = "";

    public SyncHandlerUpdateUserUnits(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public void setUnits(String units) {
        this.units = units;
    }

    @Override
    protected String getMethod() {
        return "/update_user_units";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // Sent as a string, while the connect handler reads Units back as an int with a default of
        // 0.
        data.put("Units", units);
    }
}
