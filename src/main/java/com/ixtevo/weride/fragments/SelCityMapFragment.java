/*
 * Lets the user pick a city by moving a map. The city button sends the map's current camera centre
 * to a nearest-city lookup. The search box sends typed text to a city lookup that only moves the
 * camera. Both lookups report back through syncDone, which either recentres the map or stores the
 * found city, country and coordinates, drops a start-point marker and reveals the save button.
 * Saving passes those stored values to the registered listener and pops the back stack. The
 * loading flag and the two handler fields are state shared by updateButtons, onPause and syncDone,
 * and syncDone resets them when a lookup ends.
 */
package com.ixtevo.weride.fragments;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.WRRouteHelper;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectCityMapListener;
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGoogleMapCity;
import com.ixtevo.weride.sync.SyncHandlerMapNearestCity;

public class SelCityMapFragment extends BaseFragment implements SyncHandlerDelegate{
	
    /**
     * Static so a later onCreateView can hand back the layout inflated earlier; onDestroy sets it
     * back to null.
     */
    private static View view = null;

    private Button btnCiudad = null;
    private Button btnSearch = null;
    private Button btnGps = null;
    private ProgressBar progressBar = null;
    private ImageView ivSearch = null;
    private EditText etSearch = null;
    private TextView tvLocation = null;
    private Button btnSave = null;

	/**
	 * Latest fix from the map's my-location layer; it stays null until the first update, which
	 * keeps btnGps disabled.
	 */
	private Location userLocation = null;
    
	private GoogleMap map;
	private WRRouteHelper routeHelper;
	private Route route;
	/**
	 * True while a text search runs; it disables all three action buttons and lets onPause cancel
	 * pending lookups. Only doSearchText sets it to true.
	 */
	private boolean loading = false;
	/**
	 * Empty means no city has been resolved yet, and the save handler refuses to continue while it
	 * is empty.
	 */
	private String city = "";
	private Country countryOfCity;
	/**
	 * Coordinates reported by the nearest-city lookup, passed to the listener unchanged on save.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	private SyncHandlerGetGoogleMapCity handlerGoogleMapCity = null;
	private SyncHandlerMapNearestCity handlerMapNearestCity = null;
	private OnSelectCityMapListener listener = null;

	public void setOnVauleSelectedListener(OnSelectCityMapListener listener){
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches the reused static view from its old parent first, because a view with a parent
        // cannot be added to another container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_sel_city_map, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }
        return view;
	}
	
	@Override		
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
        btnCiudad = (Button)view.findViewById(R.id.btnCiudad);
        btnSearch = (Button)view.findViewById(R.id.btnSearch);
        btnGps = (Button)view.findViewById(R.id.btnGps);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        ivSearch = (ImageView)view.findViewById(R.id.ivSearch);
        etSearch = (EditText)view.findViewById(R.id.etSearch);
        tvLocation = (TextView)view.findViewById(R.id.tvLocation);
        btnSave = (Button)view.findViewById(R.id.btnSave);
        // Hidden until a nearest-city lookup returns a non-empty city name.
        btnSave.setVisibility(View.GONE);
        
        btnCiudad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCiudad();
			}
		});
        
        btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
        
        btnGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				centerMapInUserLocation();
			}
		});
        
        etSearch.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
		        // Acts only on the release of Enter, so the search runs once per press; every
		        // other key event returns false so the EditText still handles typing.
		        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
		        	doSearchText();
	            else
	            	return false;

	            return true;
            }
        });
        
        btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (city.length() == 0) {
					Globals.showDialog(getActivity(), R.string.error, R.string.youMustAddCityBookmarkErrorMessage);
					return;
				}
				
				// The listener is optional; without one the fragment still closes, but the chosen
				// city is not passed anywhere.
				if (listener != null)
					listener.onSelectCityMap(city, countryOfCity, latitude, longitude);
				
				getFragmentManager().popBackStack();
			}
		});
        
        // createMap runs before updateButtons so the buttons are enabled only when a map was
        // obtained.
        createMap();
        
        updateButtons();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Select-city-map");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Lookups are cancelled here only while loading is true; syncDone shows no error dialog
		// for a handler whose getCancelled() is true.
		if (loading) {
			if (handlerGoogleMapCity != null) {
				handlerGoogleMapCity.cancel();
				handlerGoogleMapCity = null;
			}
			if (handlerMapNearestCity != null) {
				handlerMapNearestCity.cancel();
				handlerMapNearestCity = null;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing the static view makes the next instance inflate a fresh layout.
		view = null;
	}
	
	private void createMap() {
		SupportMapFragment frMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cityMap));
    	// Without Google Play services, map stays null, and updateButtons then keeps the city,
    	// search and GPS buttons disabled.
    	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    	if (status != ConnectionResult.SUCCESS) { //Not available
    		// The error dialog is shown only while Globals.getShowMapsDialog() is true, and the
    		// flag is cleared before showing it.
    		if (Globals.getShowMapsDialog()) {
    			Globals.clearShowMapsDialog();
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 10);
	            dialog.show();
		    }
    	}
    	else {
    		map = frMap.getMap();
    		map.setMyLocationEnabled(true);
    		// The built-in my-location button is off; btnGps does the recentring instead, with a
    		// minimum zoom.
    		map.getUiSettings().setMyLocationButtonEnabled(false);
    				
    		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
    			@Override
    			public void onMyLocationChange(Location location) {
    				// Each fix is stored and passed through updateButtons, which enables btnGps
    				// once a location exists.
    				userLocation = location;
    				updateButtons();
    			}
    		});

    		// routeHelper is created only here, so it exists only when the map does.
    		routeHelper = new WRRouteHelper(getActivity(), map);
    	}
	}
	
	private void doCiudad() {
        // The handler is reused across clicks until syncDone sets it back to null.
        if (handlerMapNearestCity == null)
        	handlerMapNearestCity = new SyncHandlerMapNearestCity(getActivity(), this);
		
		// Clearing the map and the city before the request keeps an earlier marker and save option
		// from showing next to a new lookup.
		map.clear();
		city = "";
		btnSave.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Uses the camera target, the point at the centre of the screen, not the user's GPS fix.
		handlerMapNearestCity.setLatitude(map.getCameraPosition().target.latitude);
		handlerMapNearestCity.setLongitude(map.getCameraPosition().target.longitude);
		handlerMapNearestCity.start();
	}
	
	private void doSearch() {
		// The search row is hidden with INVISIBLE, so isShown is false then and the click opens
		// it; otherwise the click closes it.
		if (!ivSearch.isShown())
			showSearch();
		else
			hideSearch();
	}
	
	private void showSearch() {
		ivSearch.setVisibility(View.VISIBLE);
		etSearch.setVisibility(View.VISIBLE);
		etSearch.requestFocus();
		AndroidUtils.showKeyboard(getActivity(), etSearch);
	}
	
	private void hideSearch() {
		AndroidUtils.hideKeyboard(getActivity(), etSearch);
		etSearch.setVisibility(View.INVISIBLE);
		ivSearch.setVisibility(View.INVISIBLE);
	}
	
	private void doSearchText() {
		etSearch.clearFocus();
		AndroidUtils.hideKeyboard(getActivity(), etSearch);
		
		// An empty query only closes the search row and sends no request.
		if (etSearch.getText().toString().length() == 0)
			hideSearch();
		else {
			if (handlerGoogleMapCity == null)
	        	handlerGoogleMapCity = new SyncHandlerGetGoogleMapCity(getActivity(), this);
			
			loading = true;
			updateButtons();
			progressBar.setVisibility(View.VISIBLE);
			
			handlerGoogleMapCity.setCity(etSearch.getText().toString());
			handlerGoogleMapCity.start();
		}
	}
	
	private void centerMapInUserLocation() {
		CameraPosition cpos = map.getCameraPosition();
		// Keeps the current zoom when it is above 12 and otherwise zooms to 12, so zoom 8 becomes
		// 12 and zoom 15 stays 15; tilt and bearing reset to 0.
		CameraPosition pos = new CameraPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), (cpos.zoom > 12) ? cpos.zoom : 12, 0, 0);
		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	}
	
	private void updateButtons() {
        if (loading) {
			btnCiudad.setEnabled(false);
			btnSearch.setEnabled(false);
			btnGps.setEnabled(false);
        }
        else {
			// When no search is running, the city and search buttons need a map, and the GPS
			// button also needs a location fix.
			btnCiudad.setEnabled(map != null);
			btnSearch.setEnabled(map != null);
			btnGps.setEnabled(!(map == null || userLocation == null));
        }
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive after the fragment is detached are dropped, since getActivity and
		// getString need an attached host.
		if (isAdded() == false)
			return;
		
		try {
			if (success) {
				if (handler == handlerGoogleMapCity) {
					CameraPosition cpos = map.getCameraPosition();
					// Search results always land at zoom 12 and keep the current tilt and bearing,
					// unlike the GPS button, which never zooms out.
					CameraPosition pos = new CameraPosition(new LatLng(handlerGoogleMapCity.getLatitude(),handlerGoogleMapCity.getLongitude()), 12, cpos.tilt, cpos.bearing);
					map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
					etSearch.setText("");
					hideSearch();
				} else if (handler == handlerMapNearestCity) {
					city = handlerMapNearestCity.getCity();
					latitude = handlerMapNearestCity.getLatitude();
					longitude = handlerMapNearestCity.getLongitude();
					// The Country is built from the ID and code that the lookup reports.
					countryOfCity = new Country(handlerMapNearestCity.getCountryID(),
							handlerMapNearestCity.getCountryCode());

					// Marks the found city on the map as the start point.
					routeHelper.createNewPoint(PointType.startPoint, handlerMapNearestCity.getLatitude(),
							handlerMapNearestCity.getLongitude(), true);

					if (city.length() > 0)
						btnSave.setVisibility(View.VISIBLE);
					else
						btnSave.setVisibility(View.GONE);

					// Shows the city name in black inside the localized "city: %s" label.
					tvLocation.setText(Globals.getSpannableColor(getString(R.string.city) + ": %s", city, getResources().getColor(R.color.black)));
				}
			} else {
				// A failed nearest-city lookup also clears any drawing left on the map.
				if (handler == handlerMapNearestCity)
					map.clear();
				// Cancelled lookups, such as those stopped in onPause, end silently; other
				// failures show the handler's message, or a generic connection error when it has
				// none.
				if (handler.getCancelled() == false) {
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
            			Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					else
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
		} finally {
			// Runs for every outcome, so loading and the spinner are reset even if a branch above
			// throws; only the handler that reported is cleared, so another lookup that is still
			// running keeps its reference.
			loading = false;
			updateButtons();
			progressBar.setVisibility(View.GONE);
			if (handler == handlerGoogleMapCity)
				handlerGoogleMapCity = null;
			else if (handler == handlerMapNearestCity)
				handlerMapNearestCity = null;
		}
	}
	
}
