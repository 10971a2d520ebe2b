/*
 * Stand-in for com.twitter.sdk.android.core.TwitterApiClient (Twitter Kit for Android), not the real SDK:
 * there is no Twitter API here, so a status update cannot be posted; it always ends in failure (a
 * TwitterException), posted on the main looper.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

	public StatusesService getStatusesService() {
		return new StatusesService() {
			@Override
			public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
					Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
					final Callback<Tweet> callback) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.failure(new TwitterException("No connection to the Twitter API: the status was not posted"));
					}
				});
			}
		};
	}
}
