/*
 * Shows a pull-to-refresh list of routes loaded in pages of 50, with its title, filters,
 * long-press actions and banner chosen by the integer type set before the view is created. Type 1
 * (nearby) loads only once a location is known, either the provider's last known fix or the first
 * update; other types load at once when the adapter is empty. loadData and searchMoreResults fill
 * one shared SyncHandlerGetRoutes from the option fields and start it. syncDone receives its
 * results and those of the dislike and delete handlers, and uses the refreshing flag to decide
 * whether to replace the list or append a page. pageResultsIndex counts pages received and sets
 * the offset of the next request.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.EndlessScrollListener;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.RoutesAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.EndlessScrollListenerDelegate;
import com.ixtevo.weride.interfaces.WROptionsDialogListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.Timestamps;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteRoute;
import com.ixtevo.weride.sync.SyncHandlerGetRoutes;
import com.ixtevo.weride.sync.SyncHandlerUserDislikeRoute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutesFragment extends BaseFragment implements EndlessScrollListenerDelegate, LocationListener, SyncHandlerDelegate {

	/**
	 * Row shown under the list while a further page is being fetched; loadData and
	 * searchMoreResults add it, and syncDone removes it after an appended page or a failed fetch.
	 */
	private View mLoadMoreResultsFooter = null;
	
	private PullToRefreshListView listView = null;
	/**
	 * Pages received so far; the request offset is pageResultsIndex * 50, so after two pages the
	 * next request starts at 100. It is set to 1 after a replacing load, incremented after each
	 * appended page, and reset to 0 by pull-to-refresh.
	 */
	private int pageResultsIndex = 0;
	
	
	// options
	private int type = -1;
	/**
	 * These filter strings go unchanged into every route request; empty by default.
	 */
	private String distanceMin = "";
	private String distanceMax = "";
	private String cityName = "";
	private String country = "";
	private String province = "";
	private String categoryID = "";
	
	/**
	 * For type 3 a group takes precedence over a user in the title and in tracking, and a user
	 * whose ID equals the current user's, ignoring case, is treated as the current user's own
	 * routes.
	 */
	private User user = null;
	private Group group = null;
	
		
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
	
	/**
	 * Search text sent with every route request.
	 */
	private String search = "";
	
	/**
	 * First location fix for the nearby list; while it is null the nearby list has not loaded yet.
	 */
	private Location userLocation = null;
	
	/**
	 * Created only in onCreate when still null, so a list already loaded survives the view being
	 * recreated; onViewCreated reloads only when the adapter is empty.
	 */
	private RoutesAdapter adapter = null;
	private LocationManager locationManager = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Created lazily and reused for the first page and further pages; syncDone identifies its
	 * results by reference.
	 */
	private SyncHandlerGetRoutes handlerGetRoutes = null;
	/**
	 * A new dislike or delete handler replaces the field on each action, so syncDone matches only
	 * the latest one.
	 */
	private SyncHandlerUserDislikeRoute handlerDislikeRoute;
	private SyncHandlerDeleteRoute handlerRouteDelete;
	
	/**
	 * True from loadData until a successful route result arrives; tells syncDone to replace the
	 * list instead of appending, and is reset only on success.
	 */
	private boolean refreshing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adapter == null) {
			adapter = new RoutesAdapter(getActivity());
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_routes, container, false);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Obtenemos el manager de localizaci—n.
        locationManager =(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Obtenemos un proveedor de localizaci—n adecuado.
        
		Criteria crit = new Criteria(); 
        
		// Para indicar el nivel de preciso.
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		// With enabledOnly true, getBestProvider returns null when no enabled provider matches, so
		// the network provider is used and its enabled state is checked below.
		String locationProvider = locationManager.getBestProvider(crit, true);
          
		if(locationProvider == null){
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
        
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        listView = (PullToRefreshListView) view.findViewById(R.id.listView); 
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener(this));
        
        // Inflated with the inner ListView as layout parent but not attached; addFooterView
        // attaches it later.
        mLoadMoreResultsFooter = getActivity().getLayoutInflater().inflate(R.layout.loading_more_results_footer_view, listView.getRefreshableView(), false);

        
        // Type 0 and any unknown value show the search results title, 1 nearby, 2 favourites, and
        // 3 a group's, another user's or the current user's own routes.
        switch (type) {
			case 0:
				tvTitle.setText(R.string.searchResults);
			break;
			case 1:
				tvTitle.setText(R.string.routesNearbyRoutesButtonTittle);
			break;
			case 2:
				tvTitle.setText(R.string.routesFavouriteRoutesButtonTittle);
			break;
			case 3:
				if (group != null) {
					String name = getString(R.string.routesOfGroupNavigationTitle);
					tvTitle.setText(Globals.getSpannableColor(name, group.getGroupName(), getResources().getColor(R.color.xdarkGray), 23));
				}
				else if (user != null && !user.getUserID().equalsIgnoreCase(UserManagerWeRide.getInstance().getUser_2().getUserID())) {
					String name = getString(R.string.routesOfUserNavigationTitle);
					tvTitle.setText(Globals.getSpannableColor(name, user.getUserName(), getResources().getColor(R.color.xdarkGray), 23));
				}
				else {
					tvTitle.setText(R.string.routesMyRoutesButtonTittle);
				}
			break;

			default:
				tvTitle.setText(R.string.searchResults);
			break;
		}
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> context, View v, int pos, long id) {
				// List positions are one higher than adapter indices, so position 1 opens item 0;
				// results outside the adapter, such as -1, are dropped by the range check.
				doItemClick(pos - 1);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
				onItemLongClicked(pos - 1);
				// Returning true consumes the long press so no ordinary click follows it.
				return true;
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarts from the first page; clearing the adapter first makes loadData take its
                // empty-list branch.
                pageResultsIndex = 0;
                adapter.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });

		// Registrar el listener con el Location Manager para recibir actualizaciones.
        if (type == 1) {
        	// Only when no fix is stored yet; with a stored fix the view was recreated over loaded
        	// data, which is just redrawn.
        	if (locationManager != null && userLocation == null) {
                if (locationManager.isProviderEnabled(locationProvider)) {
                	
                	// Asks for updates at most every 5000 ms or 10 m; onLocationChanged removes
                	// them after the first fix.
                	locationManager.requestLocationUpdates(locationProvider, 5000, 10, this);
                	
                	if (userLocation == null) {
                		// A last known fix starts loading at once; without one, pull is disabled
                		// and a spinner waits for onLocationChanged.
                		userLocation = locationManager.getLastKnownLocation(locationProvider);
        				
        				if (userLocation == null){
        					listView.setMode(PullToRefreshBase.Mode.DISABLED);
        					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.waitingForLocation);
        				}
        				else {
        					loadData();
        				}
                	}
				}
                else {
                	// With the provider disabled no load is started; the dialog only offers to
                	// open the location settings.
                	Globals.showDialogWithTwoButtons(getActivity(), R.string.location, R.string.locationServiceDisabled, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			            	   Globals.enableLocationSettings(getActivity());
			               }
			        }, null);
                }
			}
        	else {
				adapter.notifyDataSetChanged();
			}
		}
        else {
        	// Other types load only on an empty adapter, so returning to the fragment keeps the
        	// loaded pages.
        	if (adapter.getCount() == 0) {
        		loadData();
        	}
        	else {
        		adapter.notifyDataSetChanged();
        	}
		}
        
        loadSasAd();
	}

	/**
	 * Handles the google ad insertion.
	 * Insert the corresponding ad atribute based on the current RoutesFragment "type".
	 */
	private void loadSasAd() {
		// Subscribed users get no banner, and only types 0, 1 and 2 have a banner unit; the layout
		// is looked up in the activity, not the fragment view.
		if (!UserManagerWeRide.getInstance().isUserSuscribed()) {
			
			// determine banner layout
			LinearLayout lay = (LinearLayout) getActivity().findViewById(R.id.mainContent);
			
			// get the tag based on the current fragment type
			switch (this.type) {
			case 0:
 				super.loadGoogleAdsBanner(lay, "ca-app-pub-0000000000000000/0000000001");
				break;
			case 1:
 				super.loadGoogleAdsBanner(lay, "ca-app-pub-0000000000000000/0000000002");
				break;
			case 2:
 				super.loadGoogleAdsBanner(lay, "ca-app-pub-0000000000000000/0000000003");
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Updates removed in onPause are requested again while the nearby list still waits for a
		// first location fix.
		if (type == 1 && locationManager != null && userLocation == null && progressDialog != null) {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			String locationProvider = locationManager.getBestProvider(crit, true);
			// Unlike onViewCreated there is no network fallback here; without an enabled provider
			// no updates are requested.
			if (locationProvider != null) {
				locationManager.requestLocationUpdates(locationProvider, 5000, 10, this);
			}
		}
		
		//Tracking
		switch (type) {
			// Each case returns, so the search-results screen name is tracked only for type 0 and
			// unknown types.
			case 1:
				WRAnalytics.trackScreenView("And_Nearby-routes");
			return;
			case 2:
				WRAnalytics.trackScreenView("And_Routes-i-like");
			return;
			case 3:
				if (group != null) {
					WRAnalytics.trackScreenView("And_Routes-of-group");
				}
				else if (user != null && !user.getUserID().equalsIgnoreCase(UserManagerWeRide.getInstance().getUser_2().getUserID())) {
					WRAnalytics.trackScreenView("And_Routes-of-friend");
				}
				else {
					WRAnalytics.trackScreenView("And_My-routes");
				}
			return;
		}
		WRAnalytics.trackScreenView("And_Route-search-results-list");
	}
	
	@Override
	public void onPause() {
		// Necesario para parar las actualizaciones cuando el
        // Activity no tenga el enfoque o esa pausada,
        // esto evita gran consumo de baterĒa.
        if(locationManager != null){
            locationManager.removeUpdates(this);
        }
        // A request cancelled here still reaches syncDone, which shows no error dialog because
        // getCancelled is true.
        if (listView.isRefreshing()) {
        	if (handlerGetRoutes != null) {
				handlerGetRoutes.cancel();
			}
			
	        if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		super.onPause();
	}
	
	/**
	 * Returns the stored list timestamp for favourites, or for own routes when neither user nor
	 * group is set; null for every other type or when Globals holds no timestamps.
	 */
	private Date getTimestamp() {
		// para saber el timestamp necesito saber que tipo de rutas cargo
		
		Date date = null;
		
		Timestamps t = Globals.getTimestamps();
		
		if (t != null) {
			
			switch (type) {
				case 2:
					date = t.get_favRoutesList();
					break;
				case 3:
					
					if (user == null && group == null) {
						date = t.get_myRoutesList();
					}
					
					break;
			}
		}
		
		return date;
	}
	
	/**
	 * Builds and starts the request for page pageResultsIndex with every current filter; results
	 * arrive in syncDone.
	 */
	private void loadData() {
		
		refreshing = true;
		
		if (handlerGetRoutes == null) {
			handlerGetRoutes = new SyncHandlerGetRoutes(getActivity(), this);
		}
		
		//Mostrar dialogo de carga
		if (adapter.getCount() == 0) {
			// The placeholder route exists only while setRefreshing(true) runs and is cleared
			// right after, so the adapter is empty again when the request starts.
			adapter.add(new Route());
			listView.setRefreshing(true);
			adapter.clear();
		}
		else {
			listView.setRefreshing(true);
		}
		
		if (type == 1 && userLocation != null) {
			handlerGetRoutes.setLat(userLocation.getLatitude());
			handlerGetRoutes.setLon(userLocation.getLongitude());
		}
		else if (type == 4) {
	    	if (group != null) {
				handlerGetRoutes.setGroupID(group.getGroupID());
			}
	    	else if(user != null) {
				handlerGetRoutes.setRouteUserID(user.getUserID());
			}
		}
		
		// All filters are copied on each call because the handler object is reused between
		// requests.
		handlerGetRoutes.setType(type);
		handlerGetRoutes.setSearch(search);
		handlerGetRoutes.setDistanceMax(distanceMax);;
		handlerGetRoutes.setDistanceMin(distanceMin);;
		handlerGetRoutes.setCityName(cityName);
		handlerGetRoutes.setCountryID(country);
		handlerGetRoutes.setProvinceID(province);
		handlerGetRoutes.setCategoryID(categoryID);
		
		handlerGetRoutes.setLimit(50);
		// Offset is the count of pages already received times 50; after pull-to-refresh the index
		// is 0, so the offset is 0.
		handlerGetRoutes.setOffset(pageResultsIndex * 50);
		handlerGetRoutes.start();
		
		// Only when at least 50 rows are already shown; on a first load the adapter is empty and
		// no footer is added.
		if (adapter.getCount() >= 50) {
			listView.getRefreshableView().addFooterView(mLoadMoreResultsFooter);
		}
	}
	
	/**
	 * Opens the details screen for the route at pos; positions outside the adapter are ignored.
	 */
	void doItemClick(int pos) {
		if (pos >= 0 && pos < adapter.getCount()) {
			Route route = adapter.getItem(pos);
			
			RouteDetailsFragment frDetails = new RouteDetailsFragment();
			frDetails.setRoute(route);
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frDetails, "fragment-route-details", true);
		}
	}
	
	private void onItemLongClicked(int pos) {
		
		// evalua si es mio
		boolean isMyRoute = true;
		if (user != null && !user.getUserID().equalsIgnoreCase(UserManagerWeRide.getInstance().getUser_2().getUserID())) {
			isMyRoute = false;
		}

		// Options appear only on favourites, or on type 3 without a group when the user is unset
		// or is the current user.
		boolean showOptions = (type == 2) || (type == 3 && group == null && isMyRoute); 
		
		if (pos >= 0 && pos < adapter.getCount() && showOptions == true) {
			Route route = adapter.getItem(pos);
			
			showLongClickOptionsMenuForRoute(route);
		}
	}
	
	/**
	 * The menu holds one entry, and index 0 calls deleteRoute, which dislikes on type 2 and
	 * deletes on type 3.
	 */
	private void showLongClickOptionsMenuForRoute(final Route route){
		
		List<String> listItems = new ArrayList<String>();
		
		if (type == 2) {
			listItems.add(getString(R.string.iDontLike)); 
		}
		else if (type == 3) {
			listItems.add(getString(R.string.delete)); 
		}
		
		CharSequence[] options = listItems.toArray(new CharSequence[listItems.size()]);
		
		WROptionsDialogListener optionEvent = new WROptionsDialogListener() {
			@Override
			public void onOptionClicked(int index) {
				switch (index) {
				case 0:
					deleteRoute(route);
					break;
				}
			}
		};
		
		Globals.showDialogWithOptionsList(getActivity(), options, true, optionEvent);
	}
	
	private void deleteRoute(Route route){
		// The spinner is dismissed in syncDone when the handler finishes.
		progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		if(type == 2){
			
			handlerDislikeRoute = new SyncHandlerUserDislikeRoute(getActivity(), this);
			handlerDislikeRoute.setRouteID(route.getID());
			
			handlerDislikeRoute.start();
			
		}
		else if(type == 3) {
			
			handlerRouteDelete = new SyncHandlerDeleteRoute(getActivity(), this);
			handlerRouteDelete.setRouteID(route.getID());
			
			handlerRouteDelete.start();
		}
		
		
	}
	/**
	 * Matches by ID so the ID-only Route built in syncDone finds the listed copy; only the first
	 * match is removed.
	 */
	private void removeRouteFromList(Route route){
		int count = adapter.getCount();
		for(int i = 0; i< count;i++){
			Route nRoute = adapter.getItem(i);
			if(nRoute.getID().equals(route.getID())){
				adapter.remove(nRoute);
				break;
			}
		}
		adapter.notifyDataSetChanged();
		
	}

	// interfaz de location para Rutas cercanas
		
	@Override
	public void onLocationChanged(Location location) {
		// Aqu’ hacemos lo que queramos con la nueva ubicacion.
        System.out.println("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
        // Updates stop after the first fix, and pull-to-refresh, disabled while waiting, is turned
        // back on.
        locationManager.removeUpdates(this);
    	// Se debe activar el Pull-to-refresh
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
        // Only the first fix starts a load, whose syncDone dismisses the waiting spinner; later
        // fixes are only stored.
        if (userLocation == null) {
        	userLocation = location;
			loadData();
		}
        else {
        	userLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Aqu’ lo que queramos hacer cuando alguno de los proveedores es desactivado.
        System.out.println("Provider disabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Aqu’ lo que queramos hacer cuando alguno de los proveedores es activado.
        System.out.println("Provider enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        // Este mťtodo se ejecuta cuando se detecta un cambio en el status del proveedor.
        System.out.println("Provider " + provider + " new status: " + status);
		
	}

	/** 
	 * Interface EndlessScrollListenerDelegate
	 * 
	*/
	
	@Override
	public void searchMoreResults() {
		
		// Runs only with at least 50 rows; refreshing is not set, so syncDone appends, e.g. with
		// index 1 the offset is 50 and the index becomes 2.
		if (adapter.getCount() >= 50) {
			
			if (handlerGetRoutes == null) {
				handlerGetRoutes = new SyncHandlerGetRoutes(getActivity(), this);
			}
			
			if (type == 1 && userLocation != null) {
				handlerGetRoutes.setLat(userLocation.getLatitude());
				handlerGetRoutes.setLon(userLocation.getLongitude());
			}
			
			// Here a user ID takes precedence over a group ID.
			if(type == 3 && user != null) {
				handlerGetRoutes.setRouteUserID(user.getUserID());
			}
			else if (type == 3 && group != null) {
				handlerGetRoutes.setGroupID(group.getGroupID());
			}
			
	    	handlerGetRoutes.setType(type);
			handlerGetRoutes.setSearch(search);
			handlerGetRoutes.setDistanceMax(distanceMax);;
			handlerGetRoutes.setDistanceMin(distanceMin);;
			handlerGetRoutes.setCityName(cityName);
			handlerGetRoutes.setCountryID(country);
			handlerGetRoutes.setProvinceID(province);
			handlerGetRoutes.setCategoryID(categoryID);
			
			handlerGetRoutes.setLimit(50);
			handlerGetRoutes.setOffset(pageResultsIndex * 50);
			handlerGetRoutes.start();
			
	        listView.getRefreshableView().addFooterView(mLoadMoreResultsFooter);
		}
	}
	
	/**
	 * implementaciones sync delegate
	 */
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {

		// Results arriving after the fragment is detached are ignored.
		if (isAdded()) {
				
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (success == true) { 
				
				if (handler == handlerGetRoutes) {
					
					// A replacing load sets the index to 1 because exactly one page is now shown.
					if (refreshing == true) { 
						adapter.clear();
						pageResultsIndex = 1;
					}
					else {
						// Increase the page index.
						pageResultsIndex++;
						listView.getRefreshableView().removeFooterView(mLoadMoreResultsFooter);
					}
					
					ArrayList<Route> newRoutes = handlerGetRoutes.getRoutes();
					for (Route route : newRoutes) {
						adapter.add(route);
					}
					
					adapter.notifyDataSetChanged();
					
					refreshing = false;
				}
				else if (handler == handlerDislikeRoute || handler == handlerRouteDelete) {
					String routeID;
					if(handler == handlerDislikeRoute){
						routeID = handlerDislikeRoute.getRouteID();
					
					}
					else{
						
						routeID = handlerRouteDelete.getRouteID();
					}
					// Builds an ID-only route so removeRouteFromList can find the listed one by
					// ID.
					Route route = new Route();
					route.setID(routeID);
					
					removeRouteFromList(route);
				}
				
			}
			else {
				if (handler == handlerGetRoutes) {
					listView.getRefreshableView().removeFooterView(mLoadMoreResultsFooter);
				}
				// Cancelled requests end silently; otherwise the handler's message is preferred,
				// falling back to a generic connection error.
				if (handler.getCancelled() == false){ 
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0){
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					} else {
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
				}
			}
			
			// Stops the refresh indicator on every attached result, success or failure.
			listView.onRefreshComplete();
		} 
	
		
	}
}
