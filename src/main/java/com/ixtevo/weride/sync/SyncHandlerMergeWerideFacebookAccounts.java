package com.ixtevo.weride.sync;

import android.content.Context;

/**
 * Links a Facebook ID to the existing account with the same mail, proven by its password (the
 * login's setPassword). Sends what SyncHandlerFacebookLogin sends and reads the same reply into
 * user. Error 501 means a wrong password.
 */
public class SyncHandlerMergeWerideFacebookAccounts extends SyncHandlerFacebookLogin {

	public SyncHandlerMergeWerideFacebookAccounts(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	@Override
	protected String getMethod() {
		return "/weride_facebook_merge_accounts";
	}
}
