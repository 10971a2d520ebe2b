/*
 * Fragment base that stores a container resource id and can show AdMob ads: one banner added to a
 * LinearLayout the caller passes in, and an interstitial shown as soon as it loads. The banner is
 * kept in a single field. Loading a new banner first removes the old one, and both
 * removeGoogleAdsBanner and onDestroy destroy the banner and clear the field.
 */
package com.ixtevo.weride.base;

import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixtevo.weride.Utils.WRLog;

public class BaseFragment extends Fragment {
	/**
	 * Stays 0 until setContainerResId is called; this class only stores and returns it.
	 */
	private int containerResId = 0;
	private AdView mGoogleBannerAdView;
	private InterstitialAd mGoogleInterstitialAd;

	public int getContainerResId() {
		return containerResId;
	}

	public void setContainerResId(int containerResId) {
		this.containerResId = containerResId;
	}

	public BaseFragment() {}

	public void onFragmentResume() { }
	public void onShowOptionsMenu() { }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if(mGoogleBannerAdView != null) {
			mGoogleBannerAdView.destroy();
			mGoogleBannerAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * Adds a full-width banner 50 dp tall as the last child of layout and starts a request; any
	 * earlier banner is detached and destroyed first.
	 */
	protected void loadGoogleAdsBanner(final LinearLayout layout, String adID) {
		if(mGoogleBannerAdView != null) {
			removeGoogleAdsBanner();
		}

		mGoogleBannerAdView = new AdView(getActivity());
		int fillParent = ViewGroup.LayoutParams.FILL_PARENT;
		// Converts 50 dp to pixels with the display density and truncates, e.g. 50 at density 2.0
		// gives 100 px.
		int height = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());
		mGoogleBannerAdView.setLayoutParams(
				new ViewGroup.LayoutParams(fillParent, height));
		mGoogleBannerAdView.setAdSize(AdSize.BANNER);
		mGoogleBannerAdView.setAdUnitId(adID);

		// stays hidden until an ad has been loaded
		mGoogleBannerAdView.setVisibility(View.INVISIBLE);
		mGoogleBannerAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mGoogleBannerAdView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				WRLog.i("Sample", "Banner loading failed: " + errorCode);
				// GONE rather than INVISIBLE, so a failed banner gives its height back to the
				// layout.
				mGoogleBannerAdView.setVisibility(View.GONE);
			}
			@Override
			public void onAdOpened() {
			}
			@Override
			public void onAdClosed() { }
			@Override
			public void onAdLeftApplication() {
			}
		});

		layout.addView(mGoogleBannerAdView);

		AdRequest adRequest = new AdRequest.Builder().build();
		mGoogleBannerAdView.loadAd(adRequest);
	}

	/**
	 * Replaces any earlier interstitial in the field; the listener shows it from onAdLoaded, so
	 * nothing appears if loading fails.
	 */
	protected void loadGoogleInterstitial(String interstitialID) {
		mGoogleInterstitialAd = new InterstitialAd(getActivity());
		mGoogleInterstitialAd.setAdUnitId(interstitialID);
		AdRequest adRequest = new AdRequest.Builder().build();
		mGoogleInterstitialAd.loadAd(adRequest);
		mGoogleInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mGoogleInterstitialAd.show();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {}
			@Override
			public void onAdOpened() {}
			@Override
			public void onAdClosed() {}
			@Override
			public void onAdLeftApplication() {}
		});
	}

	/**
	 * The banner's parent must be a LinearLayout, as the cast below assumes; the listener is
	 * detached first because its callbacks read the field that is nulled here.
	 */
	protected void removeGoogleAdsBanner() {
		if(mGoogleBannerAdView != null) {
			mGoogleBannerAdView.setVisibility(View.GONE);
			mGoogleBannerAdView.setAdListener(null);
			((LinearLayout) mGoogleBannerAdView.getParent()).removeView(mGoogleBannerAdView);
			mGoogleBannerAdView.destroy();
			mGoogleBannerAdView = null;
		}
	}
}
