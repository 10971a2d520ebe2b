/*
 * Stand-in for com.google.android.gms.appindexing.AppIndex (Google App Indexing), not the real SDK:
 * records nothing.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/**
 * Both AppIndexApi methods have empty bodies here; the real ones report app views.
 */
public final class AppIndex {

	public static final Api APP_INDEX_API = new Api("AppIndex.APP_INDEX_API");

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		@Override
		public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUri,
				List<AppIndexApi.AppIndexingLink> outLinks) {
		}

		@Override
		public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
		}
	};

	private AppIndex() {
	}
}
