package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.base.BaseFragment;

/**
 * Help: the frequently asked questions, as fixed text in a scrolling page. Opened from the help
 * screen inside profile_realtabcontent.
 */
public class FaqFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_faq, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Analytics
		WRAnalytics.trackScreenView("And_FAQ");
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		onResume();
	}
}
