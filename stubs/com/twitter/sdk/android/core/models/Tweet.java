/*
 * Stand-in for com.twitter.sdk.android.core.models.Tweet (Twitter Kit for Android), not the real SDK: no
 * tweet is ever posted here, so it carries nothing.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {

	private Tweet() {
	}
}
