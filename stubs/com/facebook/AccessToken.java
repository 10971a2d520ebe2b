/*
 * Stand-in for com.facebook.AccessToken (Facebook Android SDK 4.x), not the real SDK: the token of the
 * stand-in login (see login.LoginManager), kept in memory for the life of the process.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	private final Date expires;

	public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
		this.token = token;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	/** The real SDK asks the server for the current grants; here they only change by logging in again. */
	public static void refreshCurrentAccessTokenAsync() {
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}
}
