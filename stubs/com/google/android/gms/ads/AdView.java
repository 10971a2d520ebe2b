/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), not the real SDK: a plain View that
 * takes no room and shows nothing. Every load reports no ad (onAdFailedToLoad with ERROR_CODE_NO_FILL,
 * posted on the main looper to the listener set at that time); onAdLoaded is never called.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** As the real view: no listener callback comes after destroy(). */
	public void destroy() {
		adListener = null;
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
