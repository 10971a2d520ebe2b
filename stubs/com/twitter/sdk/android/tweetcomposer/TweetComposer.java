/*
 * Stand-in for com.twitter.sdk.android.tweetcomposer.TweetComposer (Twitter Kit for Android), not the real SDK:
 * there is no Twitter app, so Builder.show() hands the text (and the image, if any) to an ACTION_SEND intent,
 * started on the builder's context from the main looper (show() may be called from a background thread).
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {

	public TweetComposer() {
	}

	public static class Builder {
		private final Context context;
		private String text;
		private Uri image;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder image(Uri image) {
			this.image = image;
			return this;
		}

		public void show() {
			final Intent send = new Intent(Intent.ACTION_SEND);
			if (image != null) {
				send.setType("image/*");
				send.putExtra(Intent.EXTRA_STREAM, image);
			} else {
				send.setType("text/plain");
			}
			if (text != null) {
				send.putExtra(Intent.EXTRA_TEXT, text);
			}
			if (!(context instanceof Activity)) {
				send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					context.startActivity(send);
				}
			});
		}
	}
}
