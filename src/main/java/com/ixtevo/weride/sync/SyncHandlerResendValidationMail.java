/*
 * Sends a "/resend_validation_mail" request carrying one mail address and parses no reply; setMail
 * supplies the address before the request.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.User;

public class SyncHandlerResendValidationMail extends SyncHandler {

    private String mail;

    private User user = null;
    public SyncHandlerResendValidationMail(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected String getMethod()
    {
        return "/resend_validation_mail";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // If setMail was never called, the field is null and Jackson writes "Mail" as a JSON null.
        root.put("Mail",mail);
    }

    public void setMail(String email) {
        this.mail = email;
    }
}
