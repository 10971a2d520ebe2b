/*
 * Sends a "/password_recovery" request for one mail address and does no reply parsing of its own;
 * the caller sets the address first.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerRememberPwd extends SyncHandlerAuth {

    private String email;
    public SyncHandlerRememberPwd(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        email = "";
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected String getMethod()
    {
        return "/password_recovery";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // JSON keys are case-sensitive, so this lowercase "mail" key is a different key from the
        // "Mail" used by other requests.
        root.put("mail", email);
    }

}
