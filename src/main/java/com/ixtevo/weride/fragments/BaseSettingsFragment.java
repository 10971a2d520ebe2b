package com.ixtevo.weride.fragments;

import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.User;

/**
 * Base of the settings and motorbike screens. It holds the user being edited, which the caller
 * may pass in with setUser; without one, hasObjects is false and the screens work from Globals
 * and the server instead.
 */
public class BaseSettingsFragment extends BaseFragment {

	protected User user = null;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * True when a user object was handed in, so local copies can be read and updated.
	 */
	protected boolean hasObjects() {
		return user != null;
	}
}
