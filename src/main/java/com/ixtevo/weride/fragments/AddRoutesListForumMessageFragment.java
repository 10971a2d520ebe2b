/*
 * Shows a list of routes for picking one to attach to a forum post, fetched with
 * SyncHandlerGetRoutes using filter fields the caller sets before the fragment is shown. type
 * chooses the list and the title, and for type 1 the fetch waits for a device location. That
 * location comes from the last known location, or else from the first onLocationChanged while a
 * spinner shows. syncDone fills the adapter, pull-to-refresh runs loadData again, and tapping a
 * row passes its Route to the listener and pops this fragment.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.RoutesSelectAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetRoutes;

public class AddRoutesListForumMessageFragment extends BaseFragment implements LocationListener, SyncHandlerDelegate{
	//Variables
	private PullToRefreshListView listView = null;
	/**
	 * Used as 1 nearby, 2 liked, 3 a user's or group's routes, 0 search; loadData passes it to the
	 * handler unchanged.
	 */
	private int type = 0;
	private User user = null;
	private Group group = null;
	/**
	 * These filter strings default to empty and are passed to the handler as they are on every
	 * load.
	 */
	private String search = "";
	private Location userLocation = null;
	private RoutesSelectAdapter adapter = null;

	private LocationManager locationManager = null; 
	private String locationProvider = null;

	private String distanceMin = "";
	private String distanceMax = "";
	private String cityName = "";
	private String country = "";
	private String province = "";
	private String categoryID = "";

	private OnSelectRouteListener listener = null;
	
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetRoutes handlerGetRoutes = null;

	public void setOnSelectedListener(OnSelectRouteListener listener){
		this.listener = listener;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getSearch() {
		return search;
	}
	public void setSearch(String search) {
		this.search = search;
	}
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	public String getDistanceMin() {
		return distanceMin;
	}
	public void setDistanceMin(String distanceMin) {
		this.distanceMin = distanceMin;
	}
	public String getDistanceMax() {
		return distanceMax;
	}
	public void setDistanceMax(String distanceMax) {
		this.distanceMax = distanceMax;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		switch (type) {
			case 1:
				WRAnalytics.trackScreenView("And_add-route-to-forum-post_nearby-routes-results-list");
				break;
			case 2:
				WRAnalytics.trackScreenView("And_add-route-to-forum-post_routes-I-like-results-list");
				break;
			case 3:
				WRAnalytics.trackScreenView("And_add-route-to-forum-post_my-routes-results-list");
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built once per fragment instance and survives view recreation, so
		// onResume can show rows already loaded without fetching again.
		if (adapter == null){
			adapter = new RoutesSelectAdapter(getActivity());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_routes, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		// The best enabled coarse provider is taken; when none is enabled the network provider is
		// used, and onResume then finds it disabled and offers the location settings.
		locationProvider = locationManager.getBestProvider(crit, true);

		if (locationProvider == null){
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}

        TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		listView = (PullToRefreshListView)view.findViewById(R.id.listView);
		listView.setAdapter(adapter);

        // A group's title takes precedence over any type-based title.
        if (group != null){
            tvTitle.setText(Globals.getSpannableColor(getString(R.string.routesOfGroupNavigationTitle),
                    group.getGroupName(), getResources().getColor(R.color.xdarkGray), 23));
        }
        else {
            switch (type) {
                case 0:
                    tvTitle.setText(R.string.routesSearchRouteButtonTittle);
                    break;
                case 1: //Rutas cerca de ti
                    tvTitle.setText(R.string.routesNearbyRoutesButtonTittle);
                    break;
                case 2: //Me gusta
                    tvTitle.setText(R.string.routesFavouriteRoutesButtonTittle);
                    break;
                default:
                    if (user != null) {
                        tvTitle.setText(Globals.getSpannableColor(getString(R.string.routesOfUserNavigationTitle),
                                user.getUserName(), getResources().getColor(R.color.xdarkGray), 23));
                    }
                    else {
                        tvTitle.setText(R.string.routesMyRoutesButtonTittle);
                    }
                    break;
            }
        }

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The list position is shifted down by one to get the adapter index; doItemClick
				// drops results outside the adapter, such as -1.
				doItemClick(pos - 1);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (type == 1){
			// The location branch runs only until a location is stored; after that, later resumes
			// fall through to the reload-or-refresh checks below.
			if (locationManager != null && locationProvider != null && userLocation == null){
				if (locationManager.isProviderEnabled(locationProvider)){

                    // Updates are asked for every 5000 ms or 10 m; onLocationChanged removes them
                    // after the first fix.
                    locationManager.requestLocationUpdates(locationProvider, 5000, 10, this);

					if (userLocation == null){

                        // With a last known location the list loads at once; without one, pulling
                        // is disabled and a spinner waits for the first fix.
                        userLocation = locationManager.getLastKnownLocation(locationProvider);
						if (userLocation != null){
							loadData();
						}
						else {
							listView.setMode(PullToRefreshBase.Mode.DISABLED);
							progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.waitingForLocation);
						}
					}
                }
                else {
                	Globals.showDialogWithTwoButtons(getActivity(), R.string.location, R.string.locationServiceDisabled, R.string.yes, R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Globals.enableLocationSettings(getActivity());
								}
							}, null);
                }
			}
			else if (userLocation != null && adapter.getCount() == 0){
				loadData();
			}
			else {
				adapter.notifyDataSetChanged();				
			}
		}
		else {
			if (adapter.getCount() == 0){
				loadData();
			}
			else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause(){
		if (locationManager != null){
			// Stops location callbacks while paused; onResume asks for them again only while no
			// location is stored.
			locationManager.removeUpdates(this);
		}

		if (listView.isRefreshing()){

			// A fetch is cancelled only while the refresh indicator shows one running; the handler
			// object is kept and reused by the next loadData.
			if (handlerGetRoutes != null){
				handlerGetRoutes.cancel();
			}
		}

		if (progessDialog != null){
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onPause();
	}
	
	//Cargar lista de rutas
	private void loadData(){
		// One handler is reused for every load; the coordinates, user ID and group ID are set only
		// in their cases, so values set on an earlier load stay on it.
		if (handlerGetRoutes == null){
			handlerGetRoutes = new SyncHandlerGetRoutes(getActivity(), this);
		}

		listView.setRefreshing(true);
		// The old rows are cleared before the fetch, so syncDone appends onto an empty list.
		adapter.clear();

		if (type == 1 && userLocation != null){
			handlerGetRoutes.setLat(userLocation.getLatitude());
			handlerGetRoutes.setLon(userLocation.getLongitude());
		}

		// For type 3 a user takes precedence over a group; with neither set, no owner filter is
		// given.
		if (type == 3 && user != null){
			handlerGetRoutes.setRouteUserID(user.getUserID());
		}
		else if (type == 3 && group != null){
			handlerGetRoutes.setGroupID(group.getGroupID());
		}

		handlerGetRoutes.setType(type);
		handlerGetRoutes.setSearch(search);

		handlerGetRoutes.setSearch(search);
		handlerGetRoutes.setDistanceMax(distanceMax);
		handlerGetRoutes.setDistanceMin(distanceMin);
		handlerGetRoutes.setCityName(cityName);
		handlerGetRoutes.setCountryID(country);
		handlerGetRoutes.setProvinceID(province);
		handlerGetRoutes.setCategoryID(categoryID);

		handlerGetRoutes.start();
	}

	private void doItemClick(int pos){
        if (pos >= 0 && pos < adapter.getCount()){
            Route route = adapter.getItem(pos);
			if (listener != null){
				listener.onSelectRoute(route);
			}
			// The fragment pops itself after notifying the listener, even when no listener is set.
			getFragmentManager().popBackStack();
        }
    }

	@Override
	public void onLocationChanged(Location location) {
        System.out.println("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
        // Only the first fix is needed, so updates stop here.
        locationManager.removeUpdates(this);
        if (progessDialog != null){
        	progessDialog.dismiss();
        	progessDialog = null;
        }
        // Pulling was disabled while waiting for a location and is enabled again now.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Only the first fix starts a load; later fixes just replace the stored location for the
        // next refresh.
        if (userLocation == null){
        	userLocation = location;
        	loadData();
        }
      	else {
      		userLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		System.out.println("Provider disabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		System.out.println("Provider enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		System.out.println("Provider " + provider + " new status: " + status);
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (isAdded()){
			if (success) {
				if (handler == handlerGetRoutes){
					// Change notification is turned off while adding so the list redraws once, not
					// once per route.
					adapter.setNotifyOnChange(false);
					for (Route route : handlerGetRoutes.getRoutes()){
						adapter.add(route);
					}
					adapter.setNotifyOnChange(true);
					adapter.notifyDataSetChanged();
				}
			}
			else {
				if (!handler.getCancelled()){
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0){
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else {
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
				}
			}

			// The refresh indicator is stopped after success, failure and cancellation alike, but
			// only while the fragment is added.
			listView.onRefreshComplete();
		}
	}
	
}
