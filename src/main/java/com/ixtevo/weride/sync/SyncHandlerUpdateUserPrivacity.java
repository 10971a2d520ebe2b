/*
 * Sends the user's privacy level as an integer under the Privacity key.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUpdateUserPrivacity extends SyncHandlerAuth {

    /**
     * Defaults to 0, which is the value sent if the setter is never called.
     */
    private int privacity = 0;

    public SyncHandlerUpdateUserPrivacity(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public int getPrivacity() {
        return privacity;
    }
    /**
     * The parameter is named visibility but sets privacity. Any int is accepted and sent
     * unchanged.
     */
    public void setPrivacity(int visibility) {
        this.privacity = visibility;
    }

    @Override
    protected String getMethod() {
        return "/update_user_privacity";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        data.put("Privacity", privacity);
    }
}
