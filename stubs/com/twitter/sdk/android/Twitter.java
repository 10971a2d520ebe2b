/*
 * Stand-in for com.twitter.sdk.android.Twitter (Twitter Kit for Android, Fabric era), not the real SDK.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	public Twitter(TwitterAuthConfig authConfig) {
	}

	public static TwitterApiClient getApiClient() {
		return new TwitterApiClient();
	}
}
