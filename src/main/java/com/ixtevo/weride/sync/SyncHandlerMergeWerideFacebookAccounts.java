package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Links a Facebook ID to the existing account with the same mail, proven by its password. Sends
 * what SyncHandlerFacebookLogin sends plus Password and reads the same reply into user. Error 501
 * means a wrong password.
 */
public class SyncHandlerMergeWerideFacebookAccounts extends SyncHandlerFacebookLogin {
	private String password = "";

	public SyncHandlerMergeWerideFacebookAccounts(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected String getMethod() {
		return "/weride_facebook_merge_accounts";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		data.put("Password", password);
	}
}
