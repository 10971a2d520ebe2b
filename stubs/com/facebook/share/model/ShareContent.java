/*
 * Stand-in for com.facebook.share.model.ShareContent (Facebook Android SDK 4.x), not the real SDK: the base of
 * what a ShareDialog shares.
 */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

	private final Uri contentUrl;

	protected ShareContent(Uri contentUrl) {
		this.contentUrl = contentUrl;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}
}
