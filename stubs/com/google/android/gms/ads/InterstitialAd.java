/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads), not the real SDK: every load
 * reports no ad (onAdFailedToLoad with ERROR_CODE_NO_FILL, posted on the main looper to the listener set at
 * that time), so there is never anything to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** No ad is ever loaded, so there is nothing to show (the real SDK only logs a warning then). */
	public void show() {
	}
}
