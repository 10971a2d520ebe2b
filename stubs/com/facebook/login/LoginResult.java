/*
 * Stand-in for com.facebook.login.LoginResult (Facebook Android SDK 4.x), not the real SDK: the new token is
 * AccessToken.getCurrentAccessToken().
 */
package com.facebook.login;

public class LoginResult {

	LoginResult() {
	}
}
