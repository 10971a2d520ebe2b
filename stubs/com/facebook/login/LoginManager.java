/*
 * Stand-in for com.facebook.login.LoginManager (Facebook Android SDK 4.x), not the real SDK: there is no
 * Facebook app or login page. A login completes for the identity given by the Java system property
 * weride.facebook.id (with weride.facebook.name and weride.facebook.email for its profile, see GraphRequest):
 * it grants the requested permissions (added to those already granted to that user), makes the current
 * AccessToken (a token derived from the identity, valid 60 days) and calls the registered callback's
 * onSuccess. Without that property the login is cancelled (onCancel). The properties are read when the login
 * is asked for; the result is posted on the main looper, as the real login reports it back to the activity, so
 * no activity result is needed.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	private void logIn(final Collection<String> permissions) {
		final String id = System.getProperty("weride.facebook.id", "").trim();
		final String identity = "facebook:" + id + ":" + System.getProperty("weride.facebook.name", "") + ":"
				+ System.getProperty("weride.facebook.email", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (id.length() == 0) {
					if (callback != null) {
						callback.onCancel();
					}
					return;
				}
				Set<String> granted = new HashSet<String>(permissions);
				AccessToken previous = AccessToken.getCurrentAccessToken();
				if (previous != null && id.equals(previous.getUserId())) {
					granted.addAll(previous.getPermissions());
				}
				String token = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
				AccessToken.setCurrentAccessToken(new AccessToken(token, id, granted,
						new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)));
				if (callback != null) {
					callback.onSuccess(new LoginResult());
				}
			}
		});
	}
}
