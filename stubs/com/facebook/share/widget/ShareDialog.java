/*
 * Stand-in for com.facebook.share.widget.ShareDialog (Facebook Android SDK 4.x), not the real SDK: there is no
 * Facebook app or web dialog, so show() hands the content to an ACTION_SEND intent (subject: the title; text:
 * the description and the link), started for a result on the activity with the real SDK's share request code
 * (64207). The activity's result, passed on through CallbackManager.onActivityResult, completes the callback:
 * RESULT_OK calls onSuccess, anything else onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	static final int SHARE_REQUEST_CODE = 0xface + 1;

	private final Activity activity;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/** Any content can be handed to ACTION_SEND. */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
		((CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result());
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(ShareContent content) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		StringBuilder text = new StringBuilder();
		if (content instanceof ShareLinkContent) {
			ShareLinkContent link = (ShareLinkContent) content;
			if (link.getContentTitle() != null) {
				send.putExtra(Intent.EXTRA_SUBJECT, link.getContentTitle());
			}
			if (link.getContentDescription() != null && link.getContentDescription().length() > 0) {
				text.append(link.getContentDescription());
			}
		}
		if (content.getContentUrl() != null) {
			text.append(text.length() > 0 ? "\n" : "").append(content.getContentUrl());
		}
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		try {
			activity.startActivityForResult(send, SHARE_REQUEST_CODE);
		} catch (final ActivityNotFoundException e) {
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new FacebookException(e.getMessage()));
					}
				});
			}
		}
	}
}
