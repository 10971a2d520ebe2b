/*
 * Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit for Android), not the real SDK.
 */
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

	public TwitterCore(TwitterAuthConfig authConfig) {
	}
}
