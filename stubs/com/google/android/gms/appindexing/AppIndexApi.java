/*
 * Stand-in for com.google.android.gms.appindexing.AppIndexApi (Google App Indexing), not the real SDK.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/**
 * Both methods return void here; the real ones return a PendingResult.
 */
public interface AppIndexApi {

	void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUri, List<AppIndexingLink> outLinks);

	void viewEnd(GoogleApiClient client, Activity activity, Uri appUri);

	final class AppIndexingLink {
		private AppIndexingLink() {
		}
	}
}
