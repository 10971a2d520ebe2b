/*
 * Sends a "/set_user_last_access" request that adds no fields of its own, so only what the parent
 * class supplies goes out.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

public class SyncHandlerSaveLastUserAccess extends SyncHandlerAuth {

    public SyncHandlerSaveLastUserAccess(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected String getMethod()
    {
        return "/set_user_last_access";
    }

}
