/*
 * Shows groups on a map around a chosen point. The load button takes the camera target and the
 * distance to the visible south-west corner, loadData starts a group search, and syncDone stores
 * the returned groups and calls updateMap. updateMap keys each group's location by its list index,
 * clusterLocations merges nearby locations by on-screen distance, and printClusters adds, shows or
 * hides markers only for clusters inside the visible bounds. Two maps link markers and clusters
 * both ways, so info windows can turn a marker back into groups. User location comes from the
 * map's my-location callback and from a LocationManager, which falls back from GPS to the network
 * provider on a timer.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.GoogleAdsConstants;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.WRClusterLocations;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGoogleMapCity;
import com.ixtevo.weride.sync.SyncHandlerSearchGroups;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registered as the LocationListener in onResume, as the delegate of both sync handlers, and as
 * the marker click listener, whose false return keeps the map's default tap handling.
 */
public class GroupsMapFragment extends RouteMapBaseFragment implements LocationListener, SyncHandlerDelegate,
	GoogleMap.OnMarkerClickListener {
	
	/**
	 * Static, so one inflated view is shared by every instance of this fragment; it is handed to
	 * the base class through getInflatedView and setInflatedView.
	 */
	static View view = null;		//Manejo de instancia única
	
	Button btnLoadGroups = null;		//Carga de grupos segun el centro de mapa
	
	private Button btnSearch = null;
	private Button btnGps = null;
	/**
	 * Cluster identifiers are the string form of positions in this list, so createMarker,
	 * getGroupsInsideCluster and the download task all index back into whichever list the clusters
	 * were built from.
	 */
	private ArrayList<Group> mGroupsArray = null;		//Guarda grupos cargados
	private ProgressDialog progressDialog = null;
	/**
	 * Emptied and set to null at the start of each updateMap after cancelling every task;
	 * isDownloadPending scans it so a cluster whose picture is still downloading is not given a
	 * second marker.
	 */
	private ArrayList<BitmapWorkerTask> bitmapWorkersArray;		//Cuando se calculan los marcadores individuales se genera un array con la referencia a todos los Task para poder cancelarlos si es necesario
	
	private ImageView ivSearch = null;
	private EditText etSearch = null;
	
	private LocationManager locationManager = null;
	private String locationProvider = null;
	private Location userLocation = null;
	
	//WebServices
	private SyncHandlerGetGoogleMapCity handlerGoogleMapCity = null;
	private SyncHandlerSearchGroups handlerSearchGroups = null;
	
	//Clusters
	private ArrayList<WRClusterLocations> mapClusters;
	/**
	 * Kept in step with markerGroupMap: addMarker writes both, and loadData and updateMap clear
	 * both together with map.clear(), so no entry points at a removed marker.
	 */
	private HashMap<WRClusterLocations, Marker> groupMarkerMap = new HashMap<WRClusterLocations, Marker>();
	private HashMap<Marker, WRClusterLocations> markerGroupMap = new HashMap<Marker, WRClusterLocations>();
	
	//Carga de datos
	private double searchLat = 0.0;
	/**
	 * searchLat and searchLng are set only by the load button from the camera target, and
	 * getSearchDistanceInKm measures from them.
	 */
	private double searchLng = 0.0;
	private double searchDist = 0.0;	//Distancia en KMS al borde de la pantalla
	
	//Validaciones
	private boolean dontShowAlertAgain = false;		//Si el usuario clickea el check no repetimos el alert
	private boolean alreadyLocated = false;		//Solo centramos el mapa la primera vez que obtenemos una ubicación del usuario
	/**
	 * Created in onResume only when no location is known yet; onPause removes the pending
	 * runnableProvider from it.
	 */
	private Handler handlerCheckProvider = null;
	private Runnable runnableProvider = new Runnable(){		//Provider Runnable
		public void run()
		{
			checkProvider();
		}
	};
	/**
	 * Set at the end of every onResume that has a LocationManager, whether or not the provider was
	 * enabled.
	 */
	private boolean providerChecked = false;	//Flag para mostrar el alert de "Zoom is too far" solo una vez que el provider validó el gps del usuario
	
	private boolean updatingMap = false;		//lock semaforo para evitar recalcular mientras se está actualizando
	
	/**
	 * Pixel width of the map view, read once by getZoomscale and re-read while it is still 0.
	 */
	private int mapWidth = 0;		//checking size
	
	/**
	 * Pixels per metre at the current camera; clusterLocations pairs it with clusterMargin, which
	 * is in pixels, to decide which locations share a cluster.
	 */
	private float zoomScale = 0;
	
	/**
	 * Marker icon size before density scaling; onViewCreated converts it with
	 * Globals.getDPsForMyDensity into mapIconSizeForMyDensity.
	 */
	private final int mapIconSize = 60;
	private int mapIconSizeForMyDensity = 0;
	/**
	 * Icon size plus 10 scaled units, so two locations join one cluster while their icons would be
	 * within about one icon width of each other on screen.
	 */
	private int clusterMargin = 0;
	private int mapIconBorderSize = 3;
	
	/**
	 * Starts at 0, so the first camera change whose truncated zoom is not 0 computes zoomScale and
	 * clusters the groups.
	 */
	private int lastZoom;
	/**
	 * Reset to null at the start of each printClusters so one pass reads the projection once and
	 * tests every cluster against the same bounds.
	 */
	private LatLngBounds mapVisibleRegionLatLngBounds;
	
	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_groups_map;
	}
	
	@Override
	protected View getInflatedView()
	{
		return view;
	}
	
	@Override
	protected void setInflatedView(View view)
	{
		this.view = view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		//Obtener todos los controles
		btnSearch = (Button)view.findViewById(R.id.btnSearch);
		btnGps = (Button)view.findViewById(R.id.btnGps);
		
		ivSearch = (ImageView)view.findViewById(R.id.ivSearch);
		etSearch = (EditText)view.findViewById(R.id.etSearch);
		
		btnLoadGroups = (Button)view.findViewById(R.id.btnLoadGroups);
		
		// Dismissed either by the first my-location fix or by syncDone.
		progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		
		//Iniciar mapa
		if(map != null)
		{
			//Button de carga de grupos
			btnLoadGroups.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{						
					// The search centre is the camera target and the radius reaches the
					// bottom-left corner, so the search covers the whole visible region.
					searchLat = map.getCameraPosition().target.latitude;
					searchLng = map.getCameraPosition().target.longitude;
				
					searchDist = getSearchDistanceInKm();
					loadData();
				}
			});
			
			map.setMyLocationEnabled(true);		//Activate user location
			map.getUiSettings().setMyLocationButtonEnabled(false);		//Custom user location button
			// Every fix updates userLocation, but only the first non-null one dismisses the dialog
			// and animates to zoom 12; alreadyLocated blocks later recentring.
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			    @Override
			    public void onMyLocationChange(Location location) {
			    	userLocation = location;
			    	if(userLocation != null && !alreadyLocated)
			    	{
			    		progressDialog.dismiss();
			    		alreadyLocated = true;
			    		
			    		doGps(true);
			    	}
			    }
			});
			
			// Padding is in pixels: 10 on the left and 70 at the bottom, which also moves the
			// map's own controls.
			map.setPadding(10, 0, 0, 70);
			map.setOnMarkerClickListener(this);
			
			//Marker engine
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
				public void onInfoWindowClick(Marker marker) {
					// Exactly one group opens its details and more open a list of them; a marker
					// missing from markerGroupMap gives a null cluster and null groups, so nothing
					// opens.
					ArrayList<Group> groups = getGroupsInsideCluster(getClusterForMarker(marker));
					
					if(groups != null && groups.size() > 0)
					{
						Fragment fragmentToLoad = null;
										
						if(groups.size() == 1)
						{
							Group group = groups.get(0);
							
							fragmentToLoad = new GroupDetailsFragment();
							((GroupDetailsFragment)fragmentToLoad).setGroup(group);
						}
						else
						{
							//Si hay más de uno abrimos la lista de grupos
							fragmentToLoad = new GroupsFragment();
							((GroupsFragment)fragmentToLoad).setGroups(groups);
						}
						
						// Both the details screen and the list use the same transaction tag.
						WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fragmentToLoad, "fragment-group-details", true);
					}
				}
			});
			
			// getInfoWindow returns null so the map keeps its default frame and asks
			// getInfoContents; the single contents view is reused for every marker, which is why
			// the single-group branch sets its views back to VISIBLE after a multi-group window
			// hid them.
			GoogleMap.InfoWindowAdapter customAdapter = new GoogleMap.InfoWindowAdapter()
			{
				@SuppressLint("InflateParams")
				private final View contents = getActivity().getLayoutInflater().inflate(R.layout.map_marker_group, null);
				private final TextView tvUserLoc = new TextView(getActivity());
				
				@Override
				public View getInfoWindow(Marker marker)
				{
					return (null);
				}
				
				@Override
				public View getInfoContents(Marker marker)
				{		
					View retView = null;
					
					ArrayList<Group> groups = getGroupsInsideCluster(getClusterForMarker(marker));
					// Returning null lets the map fall back to its default contents built from the
					// marker's title and snippet.
					if(groups == null)
					{
						retView = null;
					}
					else
					{
						TextView tvName = ((TextView)contents.findViewById(R.id.tvName));
						TextView tvLocation = ((TextView)contents.findViewById(R.id.tvLocation));
						ImageView ivFoto = (ImageView)contents.findViewById(R.id.ivFoto);
						
						if(groups != null && groups.size() == 1){
							Group group = groups.get(0);
							
							tvName.setText(group.getGroupName());
							tvLocation.setText(group.getCity());
							tvLocation.setVisibility(View.VISIBLE);
							ivFoto.setVisibility(View.VISIBLE);
							
							if(!group.getIsPublic())
								ivFoto.setImageResource(R.drawable.group_type_private);
							else
								ivFoto.setImageResource(R.drawable.group_type_public);
						}
						else if(groups != null && groups.size() > 1){
							// A cluster of three shows "3" followed by the groups string, with no
							// location or type icon.
							tvName.setText(groups.size() + " " + getString(R.string.groups));
							
							tvLocation.setVisibility(View.GONE);
							ivFoto.setVisibility(View.GONE);
						}
						
						retView = contents;
					}
					
	                return retView;
				}
			};
			map.setInfoWindowAdapter(customAdapter);
			
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
			{
				@Override
				public void onCameraChange(CameraPosition cameraPosition)
				{
					// The zoom is truncated, so 11.2 and 11.9 both count as 11; only a change of
					// whole level recomputes zoomScale and reclusters, while pans and fractional
					// zooms only rerun printClusters to show, hide or create markers for the same
					// clusters.
					int zoom = (int) cameraPosition.zoom;
					if(lastZoom != zoom){
						lastZoom = zoom;
						zoomScale = getZoomscale();
						
						if(mGroupsArray != null) {
							updateMap(mGroupsArray);
						}
						
						// Below zoom 7, after the first fix and after onResume has checked the
						// provider; OK only closes the dialog, so it can appear again on the next
						// whole-level change, while the second button stops it for this instance.
						if(zoom < 7 && !dontShowAlertAgain && alreadyLocated && providerChecked) {
							Globals.showDialogWithTwoButtons(getActivity(), R.string.alert, R.string.groupsMapTooFarAlertMessage, R.string.ok, R.string.dontShowAgain, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									dontShowAlertAgain = true;
								}
							});
						}
					}
					else if(mapClusters != null) {
						printClusters(mapClusters);
					}
				}
			});
		}
		
		if(map != null)
		{
			btnSearch.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){		
					doSearch();
				}
			});
			
			btnGps.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){		
					doGps(false);
				}
			});
			
			// Enter is consumed on both key down and key up, but the search runs only on key down,
			// so one press searches once.
			etSearch.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event){
					boolean retVal = false;
					
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						if(event.getAction() == KeyEvent.ACTION_DOWN)
							doSearchText();
						retVal = true;
					}
					
					return retVal;
				}
			});
		}
		
		//Obtain location manager
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		//Get Location provider
		locationProvider = LocationManager.GPS_PROVIDER;
		
		//Mostrar Intersticial
		showInterstitial();
		
		// Computed after the camera listener is registered, so cluster sizes depend on this having
		// run before the first zoom change is handled.
		mapIconSizeForMyDensity = Globals.getDPsForMyDensity(getActivity(), mapIconSize);
		clusterMargin = mapIconSizeForMyDensity + Globals.getDPsForMyDensity(getActivity(), 10);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		WRAnalytics.trackScreenView("And_groups-map");
		
		// With the provider on and no location yet, the last known fix is tried first; only if
		// that is also null are updates requested every 5 seconds or 10 metres and checkProvider
		// scheduled for 20 seconds later.
		if(locationManager != null && locationProvider != null)
		{
			if(locationManager.isProviderEnabled(locationProvider))	{
				if(userLocation == null)
				{
					userLocation = locationManager.getLastKnownLocation(locationProvider);
					if(userLocation == null) {
						locationManager.requestLocationUpdates(locationProvider, 5000L, 10.0f, this);
						
						handlerCheckProvider = new Handler();
						handlerCheckProvider.postDelayed(runnableProvider, 20000);	
					}
				}
			} 
			else {
				// Yes opens the location settings; No has no listener, so the dialog just closes.
				Globals.showDialogWithTwoButtons(getActivity(), R.string.location, R.string.locationServiceDisabled, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Globals.enableLocationSettings(getActivity());
					}
				}, null);
			}
			
			providerChecked = true;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops updates and the pending provider check, then cancels both requests and drops their
		// references so the next action creates fresh handlers.
		if(locationManager != null)
			locationManager.removeUpdates(this);
		
		if(handlerCheckProvider != null)
			handlerCheckProvider.removeCallbacks(runnableProvider);
		
		if(handlerGoogleMapCity != null){
			handlerGoogleMapCity.cancel();
			handlerGoogleMapCity = null;
		}
		
		if(handlerSearchGroups != null){
			handlerSearchGroups.cancel();
			handlerSearchGroups = null;
		}	
	}
	
	/**
	 * Straight-line distance from the search centre to the south-west corner of the visible
	 * region; 8,500 metres returns 8.5.
	 */
	private float getSearchDistanceInKm(){
		VisibleRegion vr = map.getProjection().getVisibleRegion();

		double left = vr.latLngBounds.southwest.longitude;
		double bottom = vr.latLngBounds.southwest.latitude;
		
		Location center = new Location("center");
		center.setLatitude(searchLat);
		center.setLongitude(searchLng);
		
		Location bottomLeft = new Location("bottomLeft");
		bottomLeft.setLatitude(bottom);
		bottomLeft.setLongitude(left);
		
		float distance = center.distanceTo(bottomLeft) / 1000.0f;
		
		return distance;
	}
	
	/**
	 * The west and east edges are measured along the camera target's latitude, in meters.
	 */
	private float getScreenWidthInMeters(){
		VisibleRegion vr = map.getProjection().getVisibleRegion();

		double leftLong = vr.latLngBounds.southwest.longitude;
		double rightLong = vr.latLngBounds.northeast.longitude;
		
		Location center = new Location("center");
		center.setLatitude(searchLat);
		center.setLongitude(searchLng);
		
		Location left = new Location("Left");
		left.setLatitude(map.getCameraPosition().target.latitude);
		left.setLongitude(leftLong);
		
		Location right = new Location("Right");
		right.setLatitude(map.getCameraPosition().target.latitude);
		right.setLongitude(rightLong);
		
		// Both points share the camera target's latitude, so only the longitude span counts;
		// getZoomscale divides the view's pixel width by this.
		float distance = left.distanceTo(right);
		
		return distance;
	}
	
	/**
	 * For users who are not subscribed, a shared static counter cycles 0, 1, 2, 0 and an
	 * interstitial loads only when it is 0 on entry, so on every third time this view is created.
	 */
	private void showInterstitial()
	{
		if(!UserManagerWeRide.getInstance().isUserSuscribed())
		{
			if(GoogleAdsConstants.groupsMapInterstitialCounter == 0)
				loadGoogleInterstitial("ca-app-pub-0000000000000000/0000000000");
			
			if(GoogleAdsConstants.groupsMapInterstitialCounter == 2)
				GoogleAdsConstants.groupsMapInterstitialCounter = 0;
			else
				GoogleAdsConstants.groupsMapInterstitialCounter += 1;
		}
	}
	
	//Check out if we have searched enough to get user location
	private void checkProvider(){
		// Runs 20 seconds after updates were requested. With GPS enabled it keeps waiting with no
		// further check; with GPS disabled it switches to the network provider, re-registers and
		// checks again in 20 seconds, and if the network provider has still given nothing it stops
		// listening. Only onViewCreated sets the provider back to GPS, so the switch lasts through
		// later onResume calls.
		if(userLocation == null && locationManager != null){
			if(locationProvider.equals(LocationManager.GPS_PROVIDER)) 
			{
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					//We are waiting for gps to respond
				}
				else {
					//Disable GPS
					locationProvider = LocationManager.NETWORK_PROVIDER;
					locationManager.removeUpdates(this);
			
					locationManager.requestLocationUpdates(locationProvider, 5000L, 10.0f, this);
				
					//Relaunch runnable
					handlerCheckProvider.postDelayed(runnableProvider, 20000);
				}
			}
			else if(locationProvider.equals(LocationManager.NETWORK_PROVIDER))
			{
				//Stop listening
				locationManager.removeUpdates(this);
			}
		}
	}
	
	//Load data
	private void loadData()
	{
		// Markers and both lookup maps are cleared before the request, so no marker keeps pointing
		// at clusters built from the old group list.
		if(map != null)
			map.clear();	//Clean map
		markerGroupMap.clear();
		groupMarkerMap.clear();
		
		progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		
		// An existing handler is reused; syncDone and onPause null it once it finishes or is
		// cancelled.
		if(handlerSearchGroups == null)
			handlerSearchGroups = new SyncHandlerSearchGroups(getActivity(), this);
		
		handlerSearchGroups.setLatitude(searchLat);
		handlerSearchGroups.setLongitude(searchLng);
		handlerSearchGroups.setDistance(searchDist);
		
		handlerSearchGroups.start();
	}
	
	private void doSearch(){
		// ivSearch being on screen marks the search bar as open, so the button toggles it.
		if(!ivSearch.isShown())
			showSearch();
		else
			hideSearch();
	}
	
	private void showSearch(){
		ivSearch.setVisibility(View.VISIBLE);
		
		etSearch.setVisibility(View.VISIBLE);
		etSearch.requestFocus();

		AndroidUtils.showKeyboard(getActivity(), etSearch);
		
	}
	
	private void hideSearch(){
		AndroidUtils.hideKeyboard(getActivity(), etSearch);
		etSearch.setVisibility(View.INVISIBLE);
		
		ivSearch.setVisibility(View.INVISIBLE);
	}
	
	private void doSearchText(){
		etSearch.clearFocus();
		
		AndroidUtils.hideKeyboard(getActivity(), etSearch);
		
        // Empty text just closes the search bar; any other text is looked up as a city and
        // syncDone moves the camera there.
        if(etSearch.getText().toString().length() == 0){
        	hideSearch();
        }
        else
        {
        	if(handlerGoogleMapCity == null)
        		handlerGoogleMapCity = new SyncHandlerGetGoogleMapCity(getActivity(), this);
            
            progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
            
        	handlerGoogleMapCity.setCity(etSearch.getText().toString());
			handlerGoogleMapCity.start();
        }	
	}
	
	private void doGps(boolean setZoom){
		if(map != null && userLocation != null){
			CameraPosition cpos = map.getCameraPosition();
			// Tilt and bearing are kept; zoom becomes 12 on the first fix and otherwise stays as
			// it is. Without a map or a known location nothing happens.
			CameraPosition pos = new CameraPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), setZoom ? 12.0f : cpos.zoom, cpos.tilt, cpos.bearing);
			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
		}
	}
	
	// Zoom Scale relative to viewport
	private float getZoomscale(){
		// A map 1,080 pixels wide showing 5,400 metres gives 0.2 pixels per metre.
		if(mapWidth == 0){
			View mapFragment = getActivity().findViewById(R.id.map);
			mapWidth = mapFragment.getWidth();
		}
		int screenWidthInPixels = mapWidth;
		float screenWidthInMeters = getScreenWidthInMeters();

		return (screenWidthInPixels / screenWidthInMeters);
	}
	
	private void updateMap(ArrayList<Group> groups)
	{	
		// While updatingMap is set the call returns without doing anything, and it is cleared
		// before returning.
		if(!updatingMap)	//Check semaphore
		{
			map.clear();
			updatingMap = true;
			
			markerGroupMap.clear();
			groupMarkerMap.clear();
			
			if(bitmapWorkersArray != null)
			{
				for(BitmapWorkerTask task : bitmapWorkersArray) {
					// cancel(false) lets a running download finish, but onPostExecute sees
					// isCancelled and adds no marker.
					task.cancel(false);
				}
				
				bitmapWorkersArray = null;
			}
			
			int size = groups.size();
			
			HashMap<String, Location> locationArr = new HashMap<String, Location>();
			for(int index = 0; index < size; index++) {
				Group gr = groups.get(index);
				
				Location loc = new Location("");
				loc.setLatitude(gr.getLatitude());
				loc.setLongitude(gr.getLongitude());
				
				// The key is the index as a string; createMarker and getGroupsInsideCluster parse
				// it back with Integer.valueOf.
				locationArr.put(String.valueOf(index), loc);
			}
			
			mapClusters = clusterLocations(locationArr);
			printClusters(mapClusters);
			
			updatingMap = false;	//Unlock semaphore
		}
	}
	
	/**
	 * Each pass of the outer loop builds exactly one cluster: every remaining location is tested
	 * with isLocationInRadius, accepted ones join it, the rest go to notInClusterMap for the next
	 * pass, and the loop ends when none remain. HashMap iteration order is unspecified, so which
	 * location a cluster starts from is not fixed.
	 */
	private ArrayList<WRClusterLocations> clusterLocations(HashMap<String, Location> locationHashMap)
	{
		ArrayList<WRClusterLocations> clusterLocationsArray = new ArrayList<WRClusterLocations>();
		
		HashMap<String, Location> workingHashMap = locationHashMap;
		while(workingHashMap.size() > 0)
		{
			HashMap<String, Location> notInClusterMap = new HashMap<String, Location>();
			
			WRClusterLocations cluster = new WRClusterLocations();
			
			Iterator<Map.Entry<String, Location>> entries = workingHashMap.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<String, Location> entry = entries.next();
				
				if(cluster.isLocationInRadius(entry.getValue(), clusterMargin, zoomScale))
					cluster.addLocationWithIdentifier(entry.getValue(), entry.getKey());
				else
					notInClusterMap.put(entry.getKey(), entry.getValue());
			}
			
			clusterLocationsArray.add(cluster);
			
			workingHashMap = notInClusterMap;
		}
		
		return clusterLocationsArray;
	}
	
	private void createMarker(WRClusterLocations cluster)
	{
		// One location gives a single-group marker; a group with a picture URL gets its marker
		// later from a BitmapWorkerTask, and one without gets the default icon at once.
		if(cluster.getLocationsArray().size() <= 1)
		{
			//Single load Marker
			String index = cluster.getLocationsArray().get(0).getIdentifier();
			Group grp = mGroupsArray.get(Integer.valueOf(index));
			if(grp != null)
			{
				Location loc = cluster.getLocationsArray().get(0).getLocation();
				
				MarkerOptions opt = new MarkerOptions()
						.draggable(false)
						.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
						.title(grp.getGroupName())
						.snippet(grp.getDescription());

				if(grp.getPictureURL().length() > 0) 
				{
					//Download image
					BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), opt, cluster);
					task.execute();
					
					if(bitmapWorkersArray == null)
						bitmapWorkersArray = new ArrayList<BitmapWorkerTask>();
					
					bitmapWorkersArray.add(task);
				}
				else
				{
					opt.icon(getDefaultGroupImage());
						
					addMarker(opt, cluster);
				}
			}
		}
		else{   //clusterLocation > 1
			//Cluster Marker
			Drawable drawable = getResources().getDrawable(R.drawable.bg_map_group_cluster);
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			
			// resize the bitmap to the required size
			bitmap = Bitmap.createScaledBitmap(bitmap, mapIconSizeForMyDensity, mapIconSizeForMyDensity, true);
			
			bitmap = Globals.createCircleBitmap(bitmap, true, Globals.getDPsForMyDensity(getActivity(), mapIconBorderSize));
			
			Paint color = new Paint();
			color.setTextSize(mapIconSizeForMyDensity / 3);
			color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			color.setColor(Color.WHITE);
			color.setTextAlign(Paint.Align.CENTER);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.transparent), 0, 0, color);
			// The text is centred horizontally and its baseline is lowered by a third of the text
			// size; for a 180-pixel icon the text size is 60 and the text is drawn at x = 90, y =
			// 110.
			canvas.drawText(String.valueOf(cluster.getLocationsArray().size()), mapIconSizeForMyDensity / 2f, mapIconSizeForMyDensity / 2f + (color.getTextSize() / 3f), color);
			
			MarkerOptions opt = new MarkerOptions()
				.draggable(false)
				.position(new LatLng(cluster.getCenterLocation().getLatitude(), cluster.getCenterLocation().getLongitude()));
			
			opt.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			
			addMarker(opt, cluster);
		}
	}
	
	/**
	 * Used for groups with no picture URL and for downloads that returned no bitmap, at the same
	 * size and border as the downloaded icons.
	 */
	private BitmapDescriptor getDefaultGroupImage()
	{
		Drawable drawable = getResources().getDrawable(R.drawable.ico_avatar_map_grupo);
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		
		bitmap = Bitmap.createScaledBitmap(bitmap, mapIconSizeForMyDensity, mapIconSizeForMyDensity, true);
		return BitmapDescriptorFactory.fromBitmap(Globals.createCircleBitmap(bitmap, true, Globals.getDPsForMyDensity(getActivity(), mapIconBorderSize)));
	}
	
	private void printClusters(ArrayList<WRClusterLocations> clusters)
	{
		mapVisibleRegionLatLngBounds = null;
		
		for(WRClusterLocations cluster: clusters)
		{
			if(isMarkerVisibleInMap(cluster))
			{
				//Check if we probably paint this cluster.
				if(!groupMarkerMap.containsKey(cluster)) {  //If doesnt exist (never drawed)
					if(!isDownloadPending(cluster))
						createMarker(cluster);
				}
				else {
					if(!groupMarkerMap.get(cluster).isVisible())
						groupMarkerMap.get(cluster).setVisible(true);
				}
			}
			else
			{
				//Check if we probably should hide this cluster.
				if(groupMarkerMap.containsKey(cluster)){
					if(groupMarkerMap.get(cluster).isVisible())
						groupMarkerMap.get(cluster).setVisible(false);
				}
			}
		}
	}
	
	private boolean isMarkerVisibleInMap(WRClusterLocations cluster)
	{
		// Filled lazily on the first test after printClusters has reset it.
		if(mapVisibleRegionLatLngBounds == null)
			mapVisibleRegionLatLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
		
		LatLng markerPoint = new LatLng(cluster.getCenterLocation().getLatitude(), cluster.getCenterLocation().getLongitude());
		
		return mapVisibleRegionLatLngBounds.contains(markerPoint);
	}
	
	private void addMarker(MarkerOptions opt, WRClusterLocations cluster)
	{
		// Both directions are recorded so info window code can go from marker to cluster and
		// printClusters from cluster to marker.
		Marker marker = map.addMarker(opt);
		//Guardamos cluster asociado al marcador, para luego extraer el id de grupo
		markerGroupMap.put(marker, cluster);
		groupMarkerMap.put(cluster, marker);
	}
	
	private ArrayList<Group> getGroupsInsideCluster(WRClusterLocations cluster)
	{
		// A null cluster gives null; otherwise the list holds one group per cluster location, in
		// the cluster's order.
		ArrayList<Group> tempArray = new ArrayList<Group>();
		
		if(cluster != null)
		{
			ArrayList<WRClusterLocations.LocationIdentified> locations = cluster.getLocationsArray();
			for(WRClusterLocations.LocationIdentified location : locations)
				tempArray.add(mGroupsArray.get(Integer.valueOf(location.getIdentifier())));
		}
		else
			tempArray = null;
		
		return tempArray;
	}
	
	private WRClusterLocations getClusterForMarker(Marker marker)
	{
		return markerGroupMap.get(marker);
	}
	
	private boolean isDownloadPending(WRClusterLocations cluster)
	{
		if(bitmapWorkersArray != null)
		{
			for(BitmapWorkerTask task : bitmapWorkersArray) {
				// Pending means the same cluster instance, not cancelled and not yet finished.
				if(task.cluster == cluster && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Downloads the picture of the cluster's first group on a background thread with a blocking
	 * Picasso get(), then on the main thread crops it into the round icon and adds the marker.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private Context ctx;
		private MarkerOptions marker;
		private WRClusterLocations cluster;
		
		public BitmapWorkerTask(Context ctx, MarkerOptions marker, WRClusterLocations cluster){
			this.ctx = ctx;
			this.marker = marker;
			this.cluster = cluster;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params){
			Bitmap bitmap = null;
			
			try {
				bitmap = Picasso.with(ctx)
						.load(getGroupsInsideCluster(cluster).get(0).getPictureURL())
						.placeholder(R.drawable.loading_image)
						.error(R.drawable.error_image)
						.get();
				
			} catch(Exception ioe){
				ioe.printStackTrace();
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap){
			// Nothing is added once updateMap has cancelled the task or the fragment is no longer
			// attached.
			if(!isCancelled() && isAdded()) {
				if(bitmap != null) {
					Bitmap bitmap2 = Globals.createCircleBitmap(Bitmap.createScaledBitmap(bitmap, mapIconSizeForMyDensity, mapIconSizeForMyDensity, true), true, Globals.getDPsForMyDensity(getActivity(), mapIconBorderSize));
					marker.icon(BitmapDescriptorFactory.fromBitmap(bitmap2));
				}
				else
					marker.icon(getDefaultGroupImage());
				
				addMarker(marker, cluster);
			}
		}
	}
	
	//LocationListener Implmentation
	@Override
	public void onLocationChanged(Location location) {
		// Only the first location is stored, and only when the map exists; the GPS button is
		// enabled only while a location is known.
		System.out.println("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
		
		if(userLocation == null)
		{
			if(map != null)//Only set the location if we've laready drawn the map
				userLocation = location;
		}
		
		btnGps.setEnabled(userLocation != null);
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
	
	public boolean onMarkerClick(Marker marker)
	{
		return false;
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler){
		// Results that arrive after the fragment is detached are ignored. On success the city
		// lookup moves the camera at the current zoom and closes the search bar, and the group
		// search stores the list and reclusters. A failed request that was not cancelled shows the
		// handler's message, or the generic connection error when it has none.
		if(isAdded()){
			try{
				if(success){
					if(handler == handlerGoogleMapCity){	//Handler de búsqueda por ciudad
			            if(map != null){
			            	CameraPosition cpos = map.getCameraPosition();
							CameraPosition pos = new CameraPosition(new LatLng(handlerGoogleMapCity.getLatitude(), handlerGoogleMapCity.getLongitude()), cpos.zoom, cpos.tilt, cpos.bearing);
							map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
							
							etSearch.setText("");
							hideSearch();
			            }
					}
					else if(handler == handlerSearchGroups){	//Handler de búsqueda de grupos por coordenadas
						mGroupsArray = handlerSearchGroups.getGroups();
						updateMap(mGroupsArray);
					}
				}
				else{
					if(!handler.getCancelled()){
						if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
							Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
						else
							Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
				}
			}	
			finally{
				// The spinner is always dismissed, and the finished handler's reference is cleared
				// so the next search or city lookup creates a new one.
				progressDialog.dismiss();
				
				if(handler == handlerGoogleMapCity)
					handlerGoogleMapCity = null;
				else if(handler == handlerSearchGroups)
					handlerSearchGroups = null;
			}
		}
	}
}
