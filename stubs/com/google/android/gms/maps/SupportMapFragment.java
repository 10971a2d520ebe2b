/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, the old API with
 * getMap()), not the real SDK: a support-v4 Fragment, inflatable from a layout's <fragment>, whose view is an
 * empty FrameLayout and whose GoogleMap draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Null until the fragment has its view, as with the real getMap(). */
	public GoogleMap getMap() {
		if (map == null && getView() != null) {
			map = new GoogleMap(getView().getContext(), getView());
		}
		return map;
	}

	@Override
	public void onDestroyView() {
		if (map != null) {
			map.setMyLocationEnabled(false);
			map = null;
		}
		super.onDestroyView();
	}
}
