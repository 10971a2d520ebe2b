/*
 * Stand-in for com.twitter.sdk.android.core.services.StatusesService (Twitter Kit for Android, callback
 * form), not the real SDK.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public interface StatusesService {

	void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude, Double longitude,
			String placeId, Boolean displayCoordinates, Boolean trimUser, Callback<Tweet> callback);
}
