/*
 * Sends the device token held by Globals to "/update_device_token", together with a fixed
 * DeviceType of 2. The handler keeps no state of its own.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;

public class SyncHandlerUpdateDeviceToken extends SyncHandlerAuth {

    public SyncHandlerUpdateDeviceToken(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected String getMethod()
    {
        return "/update_device_token";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // The token is read from Globals when the request body is built, not when the handler is
        // created, so a token stored in between is still picked up.
        root.put("DeviceToken", Globals.getDeviceToken());
        root.put("DeviceType", 2);
    }
}
