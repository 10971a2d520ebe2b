/*
 * Shows the summary of a ride that has just been recorded. The caller passes in the raw points and
 * the elapsed time through setTrackedRoute. Once Play Services is available and a map exists, a
 * background task filters the points by accuracy, marks the start and finish, and works out
 * distance and speeds. Back on the UI thread it draws the polyline and fills in the summary
 * fields. Tapping the map switches between an interactive fullscreen map and the summary bar. The
 * save button builds a Route from the filtered points and opens RouteSaveFragment. One progress
 * dialog is shared by the task, onStop and syncDone, and each sets it to null after dismissing it.
 */
package com.ixtevo.weride.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRRouteHelper;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePoint;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class RouteNavigationSummaryFragment extends BaseFragment  implements SyncHandlerDelegate, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "RouteNavigationSummary";
    private final boolean loadingFromJSON = false;

    private static View view;
    private ProgressDialog progressDialog;

    private TextView timeTextView, distanceTextView, maxSpeedTextView, averageSpeedTextView;

    /**
     * Rounded maximum of RoutePoint.getSpeed(); the display multiplies it by 3600/1000, so it is
     * treated as m/s.
     */
    private int routeNavigationMaxSpeed;
    /**
     * Metres, summed from Location.distanceTo between filtered points.
     */
    private float routeNavigationDistance;
    /**
     * Milliseconds; getRouteInfo and saveToDB divide it by 1000 to get whole seconds.
     */
    private int routeNavigationTimeTimestamp;
    private int routeNavigationAverageSpeed;

    /**
     * The raw list comes from setTrackedRoute. The filtered list stays null until doInBackground
     * assigns it, which is why saveToDB checks for null.
     */
    private ArrayList<RoutePoint> realRouteNavigatedPoints;
    private ArrayList<RoutePoint> filteredRouteNavigatedPoints;

    private Polyline mNavigatedRoutePolyLine;
    private GoogleMap map;
    private WRRouteHelper routeHelper;
    private RelativeLayout layBottomBar;
    
    private Button btnSaveRoute;
    
    
    /**
     * Must run before the view is created, because createMap leads to the background task that
     * reads these points. The list is stored by reference.
     */
    public void setTrackedRoute(ArrayList<RoutePoint> realRoutePoints, int navigationTimeStamp) {
	realRouteNavigatedPoints = realRoutePoints;
	routeNavigationTimeTimestamp = navigationTimeStamp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	// The view is static and is released in onDestroyView. It is detached from its old parent so that,
	// if inflation below throws, the old view can be returned and added to the new container.
	if (view != null) {
	    ViewGroup parent = (ViewGroup) view.getParent();
	    if (parent != null) parent.removeView(view);
	}
	try {
	    view = inflater.inflate(R.layout.fragment_route_navigation_summary, container, false);
	} catch (InflateException e) {
	    // Do nothing
	}

	return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	// The screen stays on while the summary is showing.
    	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	timeTextView = (TextView)view.findViewById(R.id.timeValueTextView);
    	distanceTextView = (TextView)view.findViewById(R.id.distanceValueTextView);
    	averageSpeedTextView = (TextView)view.findViewById(R.id.averageSpeedValueTextView);
    	maxSpeedTextView = (TextView)view.findViewById(R.id.maxSpeedValueTextView);
    	layBottomBar = (RelativeLayout)view.findViewById(R.id.bottom_container);

    	
    	btnSaveRoute = (Button)view.findViewById(R.id.btnSaveRoute);
    	btnSaveRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveToDB();
            }
        });

 	
 		// Runs last because the task's onPostExecute and the map click handler use btnSaveRoute
 		// and layBottomBar, which are looked up above.
 		createMap();
    }

    @Override
    public void onResume()
    {
	super.onResume();

	WRAnalytics.trackScreenView("And_Record-route-summary");
    }

    @Override
    public void onPause()
    {
	super.onPause();
	WRLog.d(TAG, "PAUSE");
    }

    @Override
    public void onStop()
    {
	super.onStop();
	WRLog.d(TAG, "STOP");

	// Dismissed here so the dialog does not outlast the visible screen; onPostExecute and syncDone
	// then find it null and skip it.
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	}
    }

    @Override
    public void onDestroyView()
    {
	super.onDestroyView();
	// The keep-screen-on flag stays for the recording screen below; RouteMapFragment clears it
	// when its own view goes.
	view = null;
    }

    @Override
    public void onDestroy()
    {
	super.onDestroy();
	WRLog.d(TAG, "DESTROY");
	
	// Removes the drawn polyline and any markers from the map.
	if(map != null)
		map.clear();
	
    }

    /**
     * Builds a send intent whose attachment is the route written to a JSON file by WRRouteHelper
     * and passed as a file URI. A JSONException is only printed.
     */
    private void sendRouteByMail(ArrayList<RoutePoint> routePoints) {
	boolean success = false;
	File file = null;

	try {
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    String[] to = { "routes@mailbox.example" };
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
	    file = new WRRouteHelper(getActivity(), null).routeToJsonFile(routePoints);
	    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getPath()));
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ruta WeRide");
	    getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.sendEmail)));
	    WRLog.d(TAG, "JSON ARRAY: " + file);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	if (success) {
	    file.delete();
	}
    }

    private void createMap() {
	// The map is a child fragment inside this fragment's own layout, so it is found through the
	// child fragment manager.
	SupportMapFragment frMap = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.navigatedSaveMap);
	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

	if (status != ConnectionResult.SUCCESS) {
	    // The error dialog appears only while the Globals flag is set, and the flag is cleared
	    // first. Without Play Services no map is set up, so no points are filtered or drawn.
	    if (Globals.getShowMapsDialog()) {
		Globals.clearShowMapsDialog();
		int requestCode = 10;
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
		dialog.show();
	    }
	} else {
	    // getMap can return null, and initMap checks for that before doing anything.
	    map = frMap.getMap();
	    initMap();
	}
    }

    private void initMap() {
	if (map != null) {
	    map.setMyLocationEnabled(false);
	    map.getUiSettings().setMyLocationButtonEnabled(false);

	    // Gestures start disabled to match the summary bar, which starts visible.
	    enableMapGestures(false);

	    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

		  @Override
		  public void onMapClick(LatLng latLng) {
		      toggleMapFullscreen();

		  }
	    });
	    // Created before processNavigatedRoute because the background task filters and paints
	    // through this helper.
	    routeHelper = new WRRouteHelper(getActivity(), map);
	    processNavigatedRoute();
	}
    }

    private void toggleMapFullscreen() {
	// Hiding the bar gives the map the whole screen with gestures enabled; showing it again turns
	// gestures off.
	if (layBottomBar.getVisibility() == View.VISIBLE) {
	    layBottomBar.setVisibility(View.GONE);
	    enableMapGestures(true);
	} else {
	    layBottomBar.setVisibility(View.VISIBLE);
	    enableMapGestures(false);
	}
	// A polyline is drawn only when there are two or more filtered points, so the map is
	// re-centred only then.
	if (filteredRouteNavigatedPoints.size() > 1) {
	    routeHelper.centerPolylineInMap(mNavigatedRoutePolyLine);
	}
    }

    private void enableMapGestures(boolean enable) {
	// All five controls change together, so the map is either fully interactive or fully static.
	map.getUiSettings().setCompassEnabled(enable);
	map.getUiSettings().setZoomControlsEnabled(enable);
	map.getUiSettings().setZoomGesturesEnabled(enable);
	map.getUiSettings().setScrollGesturesEnabled(enable);
	map.getUiSettings().setRotateGesturesEnabled(enable);
    }

    private void processNavigatedRoute() {
	AsyncTask<Void, Void, Void> filterRouteAsyncTask = new AsyncTask<Void, Void, Void>() {

	    @Override
	    protected void onPreExecute() {
		super.onPreExecute();
		// Keeps an existing dialog instead of stacking a second one.
		if (progressDialog == null) {
		    progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		}
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
		long startTime = System.currentTimeMillis();
		// Runs off the UI thread. The fields written here are read later by onPostExecute on the
		// UI thread.
		filteredRouteNavigatedPoints = routeHelper.getRoutePointsFilteredByAccuracy(realRouteNavigatedPoints);
		long elapsedTime = (System.currentTimeMillis() - startTime);
		WRLog.d(TAG, "Filter points elapsed time: " + ((float) elapsedTime / 1000) + "secs");
		// With fewer than two points no route info is computed, the stats stay 0, and
		// onPostExecute disables saving.
		if (filteredRouteNavigatedPoints.size() > 1) {
		    for (RoutePoint routePoint: filteredRouteNavigatedPoints) { //This resets old point types
			routePoint.setType(PointType.nonePoint);
		    }
		    // With exactly two points, one becomes the start and the other the finish.
		    filteredRouteNavigatedPoints.get(0).setType(PointType.startPoint);
		    filteredRouteNavigatedPoints.get(filteredRouteNavigatedPoints.size() - 1).setType(PointType.finishPoint);
		    getRouteInfo();
		}
		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Same size test as in doInBackground, so the polyline and text are drawn only when the
		// stats were computed.
		if (filteredRouteNavigatedPoints.size() > 1) {
		    mNavigatedRoutePolyLine = routeHelper.paintRouteInMapWithColor(filteredRouteNavigatedPoints, Globals.MAP_PLYLINE_COLOR, 1000.f, true);
		    updateSummaryInfo();
		} else {
		    btnSaveRoute.setEnabled(false);
		}
		// The dialog may already have been dismissed in onStop
		if (progressDialog != null) {
		    progressDialog.dismiss();
		    progressDialog = null;
		}
	    }
	};
	filterRouteAsyncTask.execute();
    }

    private void updateSummaryInfo() {
	timeTextView.setText(Globals.getTimeStringFromTimestamp(routeNavigationTimeTimestamp, true));
	// For example, 12345.6 m shows as "12.35 km"; String.format uses the default locale, so the
	// decimal separator can differ.
	distanceTextView.setText(String.format("%.2f", routeNavigationDistance / 1000.f) + " km");
	// Integer conversion from m/s to km/h: 10 gives 36000 / 1000 = 36, and 7 gives 25200 / 1000 =
	// 25, dropping the .2.
	averageSpeedTextView.setText(String.valueOf(routeNavigationAverageSpeed * 3600 / 1000) + " km/h");
	maxSpeedTextView.setText(String.valueOf(routeNavigationMaxSpeed * 3600 / 1000) + " km/h");
    }

    private void getRouteInfo() {
	// Max speed comes from the raw points, not the filtered ones, so a point the filter dropped
	// can still set it. For example, 8.6 rounds to 9.
	routeNavigationMaxSpeed = Math.round(getRoutemaxSpeed());
	routeNavigationDistance = getRouteDistance();
	// Average speed in m/s. The time is cut to whole seconds by integer division first: 12000 m
	// over 1,200,500 ms gives 12000 / 1200 = 10 m/s. Under one second gives 0.
	int routeNavigationSeconds = routeNavigationTimeTimestamp / 1000;
	routeNavigationAverageSpeed = routeNavigationSeconds > 0 ? Math.round(routeNavigationDistance / routeNavigationSeconds) : 0;
    }

    /**
     * Linear scan that starts at 0, so an empty list or one with no positive speed returns 0.
     */
    private float getRoutemaxSpeed() {
	float maxSpeed = 0;
	for (RoutePoint routePoint: realRouteNavigatedPoints) {
	    float currentSpeed = routePoint.getSpeed();
	    if (currentSpeed > maxSpeed) {
		maxSpeed = currentSpeed;
	    }
	}
	return maxSpeed;
    }

    /**
     * Sums the straight-line distances between consecutive filtered points. The first point has no
     * predecessor, so zero or one point gives 0.
     */
    private float getRouteDistance() {
	float distance = 0;
	Location previousLocation = null;
	for (RoutePoint routePoint: filteredRouteNavigatedPoints) {
	    Location loc = new Location("");
	    loc.setLatitude(routePoint.getLatitude());
	    loc.setLongitude(routePoint.getLongitude());
	    if (previousLocation != null) {
		distance = distance + previousLocation.distanceTo(loc);
	    }
	    previousLocation = loc;
	}
	return distance;
    }
    
    private void saveToDB(){
    	// Returns early when the background task has not yet assigned the filtered list.
    	if (filteredRouteNavigatedPoints == null) return;
    	Route route = new Route();
    	route.setPoints(filteredRouteNavigatedPoints);

    	// The route's city position is taken from the first filtered point.
    	route.setLatCity(filteredRouteNavigatedPoints.get(0).getLatitude());
    	route.setLonCity(filteredRouteNavigatedPoints.get(0).getLongitude());
    	route.setTotalMeters(Math.round(routeNavigationDistance));
    	// Whole seconds; for example, 1,200,500 ms is stored as 1200.
    	route.setTotalTime(routeNavigationTimeTimestamp / 1000);

    	RouteSaveFragment frSave = new RouteSaveFragment();
    	frSave.setRoute(route);

    	// Hands the built route to RouteSaveFragment through WRUtils.FragmentTransition.
    	WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frSave, "fragment-route-save", true);
    }

    ///////////////////////////////////////////////////////////
    ///////////////////GOOGLE API CALLBACKS////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle dataBundle) {
	WRLog.d(TAG, "GoogleApi onConnected.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int resCause) {
	WRLog.d(TAG, "GoogleApi onConnectionSuspended");
    }

    @Override
    public void onLocationChanged(Location newLocation) {
	// Nothing to do here
    }

    ///////////////////////////////////////////////////////////
    ///////////////////////SYNC CALLBACKS//////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    public void syncDone(boolean status, SyncHandler syncHandler) {
	// Ignored when the fragment is not attached. An error dialog appears only for a failure that
	// was not cancelled, using the handler's message if it is not null or empty and a generic
	// connection message otherwise. The progress dialog is dismissed in either case.
	if (this.isAdded()) {
	    if (!status && !syncHandler.getCancelled()) {
		if (syncHandler.getErrorMessage() != null && syncHandler.getErrorMessage().length() > 0) {
		    Globals.showDialog(getActivity(), R.string.error, syncHandler.getErrorMessage());
		} else {
		    Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
		}
	    }

	    if (progressDialog != null) {
		progressDialog.dismiss();
		progressDialog = null;
	    }
	}
    }
    

}
