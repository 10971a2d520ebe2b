/*
 * Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig (Twitter Kit for Android), not the real SDK:
 * the consumer key and secret, which the stand-in login does not need.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
	}
}
