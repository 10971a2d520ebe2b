/*
 * Base fragment that hosts a Google map inside a layout supplied by its subclass and turns route
 * points into map markers. Subclasses provide the layout id and keep the inflated view through the
 * getter and setter, so the same view can be reused when the fragment view is created again.
 * onViewCreated finds the child map fragment and stores the GoogleMap only when Play Services
 * reports success. The createNewPoint methods then build RoutePointEdit objects and, when a map
 * exists, add markers whose title, icon and anchor all come from the point's PointType.
 */
package com.ixtevo.weride.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePointEdit;

public abstract class RouteMapBaseFragment extends BaseFragment {

	private SupportMapFragment frMap;
	Route route = new Route(); 
	GoogleMap map = null;
	PointType routeType = PointType.nonePoint;
	/**
	 * Next number drawn on a way-point icon; it starts at 1 and only grows, since nothing here
	 * resets it.
	 */
	int wayPointsNum = 1;

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	
	protected abstract int getLayoutResId();
	
	protected abstract View getInflatedView();
	
	protected abstract void setInflatedView(View v);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A kept view may still be attached to the container of an earlier view creation, and
		// Android does not allow one view to have two parents, so it is detached before being
		// returned again.
		if(getInflatedView() != null){
			ViewGroup p = (ViewGroup) getInflatedView().getParent();
			if(p != null){
				p.removeView(getInflatedView());
			}
		}

		// A new view is inflated only while no fragment with the map id is registered; otherwise
		// the view already held by the subclass is returned unchanged, which may be null.
		if (getFragmentManager().findFragmentById(R.id.map) == null ) {
			setInflatedView(inflater.inflate(getLayoutResId(), container, false));
		}
		return getInflatedView();
	}

	@Override
	public void onDestroy() {
		onBeforeDestroying();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Removes the child map fragment if one was found, and always clears the subclass's kept view
	 * in the finally block, even if the transaction throws, so the next onCreateView inflates a
	 * fresh layout.
	 */
	public void onBeforeDestroying() {
		try{
			if (frMap != null){
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.remove(frMap);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				frMap = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally { 
			setInflatedView(null);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

//Setup Map 
		frMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (playServicesStatus != ConnectionResult.SUCCESS) {
			// The flag is cleared before the dialog is shown, so the error dialog appears once and
			// not on every view creation; map stays null and later marker creation is skipped.
			if (Globals.getShowMapsDialog()) {
				Globals.clearShowMapsDialog();
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, getActivity(), 10);
				dialog.show();
			}
		} else {
			map = frMap.getMap();			
		}
	}
	
	String getPointTitle(PointType type) {
		String retTitle = "";
		switch (type) {
		case startPoint:
			retTitle = getString(R.string.createRouteStartButtonTitle);
			break;
		case wayPoint:
			retTitle = getString(R.string.createRouteWayPointButtonTitle);
			break;
		case breakPoint:
			retTitle = getString(R.string.createRouteBreakPointButtonTitle);
			break;
		case finishPoint:
			retTitle = getString(R.string.createRouteFinishButtonTitle);
			break;
		case userLocationPoint:
			retTitle = getString(R.string.location);
			break;
		default:
			break;
		}
		return retTitle;
	}

	/**
	 * Each wayPoint call takes the current counter value and increments it, so the first way point
	 * shows 1 and the second shows 2; the number is used up even if drawing fails.
	 */
	BitmapDescriptor getPointIcon(PointType type) {
		BitmapDescriptor retIcon = null;
		switch (type) {
		case startPoint:
			retIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_start_ruta);
			break;
		case wayPoint:
			try{
				Bitmap b = AndroidUtils.drawTextToBitmap(getActivity(), R.drawable.ico_pin_way_ruta, String.format("%d", wayPointsNum++),  
						Color.WHITE, 11, Paint.Align.LEFT, 8, 14);
				retIcon = BitmapDescriptorFactory.fromBitmap(b);
			}catch(Exception e){
				e.printStackTrace();
				// If the number cannot be drawn, the plain way-point pin is used, so a way point
				// always gets an icon.
				retIcon =  BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_ruta);
			}
			break;
		case breakPoint:
			retIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_break);
			break;
		case finishPoint:
			retIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_finish);
			break;
		case userLocationPoint:
			retIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_user_location);
			break;
		default:
			retIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_ruta);
			break;
		}
		return retIcon;
	}

	/**
	 * Anchor values are fractions of the icon width and height; a way point at (0.34, 0.94) puts
	 * the map position about a third from the left edge and near the bottom, where the pin tip is
	 * drawn. Types with no case anchor at 0, the top-left corner.
	 */
	float getPointAnchorU(PointType type) {
		float u = 0.0f;
		switch (type) {
		case startPoint:
		case userLocationPoint:
			u = 0.25f;
			break;
		case wayPoint:
			u = 0.34f;
			break;
		case finishPoint:
			u  = 0.12f;
			break;
		case breakPoint:
			u = 0.375f;
			break;
		default:
			break;
		}
		return u;
	}

	float getPointAnchorV(PointType type) {
		float v = 0.0f;
		switch (type) {
		case startPoint:
		case userLocationPoint:
		case wayPoint:
			v = 0.94f;
			break;
		case breakPoint:
			v = 0.93f;
			break;
		case finishPoint:
			v  = 0.92f;
			break;
		default:
			break;
		}
		return v;
	}

	protected MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude) {
		return createMarkerOptions(type, latitude, longitude, null);
	}

	/**
	 * Markers are not draggable; the map position comes only from the coordinates given.
	 */
	MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude, Object object) {
		return new MarkerOptions()
				.draggable(false)
				.position(new LatLng(latitude, longitude))
				.title(getPointTitle(type))
				.icon(getPointIcon(type))
				.anchor(getPointAnchorU(type), getPointAnchorV(type));
	}

	MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude, Object object, Object object2) {
		return new MarkerOptions()
				.draggable(false)
				.position(new LatLng(latitude, longitude))
				.title(getPointTitle(type))
				.icon(getPointIcon(type))
				.anchor(getPointAnchorU(type), getPointAnchorV(type));
	}

	RoutePointEdit createNewPoint(PointType type, double lat, double lon, boolean addMarker) {
		return createNewPoint(type, lat, lon, addMarker, null);
	}

	/**
	 * The point always gets its coordinates and type, but a marker is attached only when
	 * requested, a map is available and addMarker returned a marker.
	 */
	RoutePointEdit createNewPoint(PointType type, double lat, double lon, boolean addMarker, Object object) {
		RoutePointEdit p = new RoutePointEdit();
		p.setLatitude(lat);
		p.setLongitude(lon);
		p.setType(type);

		if(addMarker && map != null){
			Marker marker = map.addMarker(createMarkerOptions(type, lat, lon, object));
			if (marker != null) {
				p.setMarker(marker);
			}
		}
		return p;
	}

	RoutePointEdit createNewPoint(PointType type, double lat, double lon, boolean addMarker, Object object, Object object2) {
		RoutePointEdit p = new RoutePointEdit();
		p.setLatitude(lat);
		p.setLongitude(lon);
		p.setType(type);

		if(addMarker && map != null){
			Marker marker = map.addMarker(createMarkerOptions(type, lat, lon, object, object2));
			if (marker != null) {
				p.setMarker(marker);
			}
		}
		return p;
	}
	
}
