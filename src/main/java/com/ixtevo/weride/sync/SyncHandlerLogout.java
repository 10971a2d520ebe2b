/*
 * Sends a logout request; it only supplies the path, and request building and reply handling are
 * left to SyncHandlerAuth.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

public class SyncHandlerLogout extends SyncHandlerAuth {
	public SyncHandlerLogout(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}
	@Override
	protected String getMethod() {
		return "/logout";
	}
}
