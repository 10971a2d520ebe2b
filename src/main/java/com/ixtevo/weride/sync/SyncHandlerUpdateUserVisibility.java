/*
 * Sends the user's visibility setting as a string to the visibility endpoint.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerUpdateUserVisibility extends SyncHandlerAuth {

    private String visibility = "";

    public SyncHandlerUpdateUserVisibility(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getVisibility() {
        return visibility;
    }
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    @Override
    protected String getMethod() {
        return "/update_user_visibility";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        // Goes out under the key Public as a string. The group update, by contrast, writes its
        // Public flag through setParamBool.
        data.put("Public", visibility);
    }
}
