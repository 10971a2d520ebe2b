/*
 * Stand-in for com.facebook.share.model.ShareLinkContent (Facebook Android SDK 4.x), not the real SDK: a link
 * with a title, a description and an image URL.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

	private final String contentTitle;
	private final String contentDescription;
	private final Uri imageUrl;

	private ShareLinkContent(Builder builder) {
		super(builder.contentUrl);
		contentTitle = builder.contentTitle;
		contentDescription = builder.contentDescription;
		imageUrl = builder.imageUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public static final class Builder {
		private Uri contentUrl;
		private String contentTitle;
		private String contentDescription;
		private Uri imageUrl;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
