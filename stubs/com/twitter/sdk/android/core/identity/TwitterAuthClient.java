/*
 * Stand-in for com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit for Android), not the real
 * SDK: there is no Twitter app or login page. authorize() completes (success) for the identity given by the Java
 * system properties weride.twitter.id (a number) and weride.twitter.name (the screen name), with a token and
 * secret derived from it; without them it fails as a cancelled authorization does. The properties are read
 * when authorize() is called; the result is posted on the main looper, so no activity result is needed.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TwitterAuthClient {

	public TwitterAuthClient() {
	}

	public void authorize(Activity activity, final Callback<TwitterSession> callback) {
		String id = System.getProperty("weride.twitter.id", "").trim();
		final String name = System.getProperty("weride.twitter.name", "").trim();
		long parsedId;
		try {
			parsedId = Long.parseLong(id);
		} catch (NumberFormatException e) {
			parsedId = -1;
		}
		final long userId = parsedId;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (userId < 0 || name.length() == 0) {
					callback.failure(new TwitterException("Authorization failed, request was canceled."));
					return;
				}
				String token = userId + "-" + derived("token", userId, name).replace("-", "");
				String secret = derived("secret", userId, name).replace("-", "");
				callback.success(new Result<TwitterSession>(new TwitterSession(new TwitterAuthToken(token, secret), userId, name)));
			}
		});
	}

	/** The result comes through authorize's callback, not through an activity result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static String derived(String kind, long userId, String name) {
		return UUID.nameUUIDFromBytes(("twitter:" + kind + ":" + userId + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
