/*
 * Routes menu screen whose six buttons each open another fragment through
 * WRUtils.FragmentTransition: the nearby, favourites and own-routes buttons open RoutesFragment
 * with types 1, 2 and 3, and search opens RoutesSearchFragment, all in realtabcontent, while
 * record and plan open in container. After the buttons are wired, a pending jump held by
 * WRAppNavigationManager can open a route's details straight away.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.WRAppNavigationManager;
import com.ixtevo.weride.obj.Route;

public class RoutesMenuFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_routes_menu, container, false);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initView(view);
		
		checkJump();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		WRAnalytics.trackScreenView("And_Routes-menu");
	}
	
	@Override
	public void onFragmentResume() {
		// Calls onResume so the menu's screen view is tracked again when the base class reports
		// the fragment shown again.
		super.onFragmentResume();
		
		onResume();
	}
	
	private void initView(View view) {
		
		Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
		Button btnRecord = (Button) view.findViewById(R.id.btnRecord);
		Button btnCreate = (Button) view.findViewById(R.id.btnCreate);
		Button btnCercanas = (Button) view.findViewById(R.id.btnCercanas);
		Button btnDestacadas = (Button) view.findViewById(R.id.btnDestacadas);
		Button btnMisRutas = (Button) view.findViewById(R.id.btnMisRutas);
	
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doRecord();
			}
		});
 
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPlan();
			}
		});
		
		btnCercanas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCercanas();
			}
		});
		
		btnDestacadas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDestacadas();
			}
		});
		
		btnMisRutas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doMisRutas();
			}
		});
	}
	
	/**
	 * Acts only on a route-detail jump with a non-zero ID, then resets the navigation parameters
	 * so the jump happens once; a zero ID leaves them untouched.
	 */
	private void checkJump() {
		
		WRAppNavigationManager navigationManager = WRAppNavigationManager.getInstance();
		WRAppNavigationManager.JumpType jumpType = navigationManager.getJumpType();
		
		switch (jumpType) {
			case jumpTypeRouteDetail:
				if (navigationManager.getRouteID() != 0) {
					showRouteDetail(navigationManager.getRouteID());
					navigationManager.resetNavigationParameters();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The details fragment gets a Route carrying only the ID, converted to a string.
	 */
	private void showRouteDetail(int routeID) {
		
		RouteDetailsFragment frDetails = new RouteDetailsFragment();
		
		Route routeToShow = new Route();
		routeToShow.setID(String.valueOf(routeID));
		
		frDetails.setRoute(routeToShow);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frDetails, "fragment-route-details", true);
	}
	
	private void doRecord() {
		// Opens the map already in its navigating state for recording.
		RouteMapFragment routeMapFragment = new RouteMapFragment(); 
		routeMapFragment.setViewState(RouteMapFragment.ViewState.ViewStateNavigating);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, routeMapFragment, "fragment-route-map", true);
	}
	
	private void doPlan() {
		RouteFragment frRoute = new RouteFragment();
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoute, "fragment-route", true);
	}
	
	private void doCercanas() {
		RoutesFragment frRoutes = new RoutesFragment();
		// Type 1 makes RoutesFragment wait for a location before loading.
		frRoutes.setType(1);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, frRoutes, "fragment-routes", true);
	}
	
	private void doDestacadas() {
		RoutesFragment frRoutes = new RoutesFragment();
		// Type 2 shows the favourites list, where long press offers removing the like.
		frRoutes.setType(2);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, frRoutes, "fragment-routes", true);
	}
	
	private void doMisRutas() {
		RoutesFragment frRoutes = new RoutesFragment();
		// Type 3 with no user or group set shows the current user's own routes, where long press
		// offers deletion.
		frRoutes.setType(3);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, frRoutes, "fragment-routes", true);
	}
	
	private void doSearch() {
		// Opens the search form in the tab area.
		RoutesSearchFragment frRoute = new RoutesSearchFragment();
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, frRoute, "fragment-routes-search", true);
	}

	
}
