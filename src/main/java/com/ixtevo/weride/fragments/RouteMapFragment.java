/*
 * Shows a route on a Google map and records or follows the user's ride over it. When a route is
 * set, onViewCreated fetches its waypoints through a sync handler, syncDone stores the JSON,
 * loadData paints it, and only then is the view state applied; without a route the fragment goes
 * straight to navigating, which records a new ride. Navigating builds a Google API client whose
 * onConnected starts fused location updates and a two-second UI timer; each onLocationChanged
 * appends a point to mCurrentRoutePoints, redraws the travelled polyline and re-centres the
 * camera. Elapsed time builds up across pauses in routeNavigationTimeInterval, and the pause menu
 * comes back through onOptionClicked to save, stop or resume.
 */
package com.ixtevo.weride.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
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
import com.ixtevo.weride.interfaces.WROptionsDialogListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePoint;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetRoutePoints;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the sync, location, API-client and options-dialog callbacks itself, so every
 * asynchronous result lands back on this one object and its shared fields.
 */
public class RouteMapFragment extends BaseFragment implements SyncHandlerDelegate, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WROptionsDialogListener {
    /***************************************************************************
        Interface & View States
     **************************************************************************/
    private final String TAG = "RouteMapFragment";
    /**
     * Unknown lasts only until onViewCreated resolves it; changeToViewState moves between Viewing
     * and Navigating afterwards.
     */
    public enum ViewState {
        ViewStateUnknown,
        ViewStateViewing,
        ViewStateNavigating
    }

    /***************************************************************************
        Constants
     **************************************************************************/
    private final int MAP_ANIMATION_DURATION = 1000;
    /**
     * Passed to setSmallestDisplacement, so a fix closer than this to the previous delivered one
     * is not reported.
     */
    private final float POSITION_TRACKING_MIN_DISPLACEMENT = 10; // In meters
    /**
     * Used as both the interval and the fastest interval, so fused updates come at most once per
     * second.
     */
    private final int POSITION_TRACKING_TIME_INTERVAL = 1000; // In milliseconds


    /***************************************************************************
        Properties
     **************************************************************************/
    private Route route;
    private ViewState viewState = ViewState.ViewStateUnknown;
    /**
     * Static, so the inflated layout outlives a fragment instance and onCreateView can hand it
     * back when inflating again fails.
     */
    private static View view;
    private ProgressDialog progessDialog = null;
    private GoogleMap map;
    private TextView lblTiempoVal;
    private TextView lblDistanciaVal;
    private TextView tvTitle;
    private SyncHandlerGetRoutePoints handlerPoints = null;
    /**
     * JSON array of the route's waypoints from handlerPoints; null until syncDone succeeds and
     * reset in onDestroy.
     */
    private JsonNode arr = null;
    private LocationManager locationManager = null;
    private RelativeLayout layTopBar;
    private RelativeLayout layBottomBar;
    /**
     * Points recorded during this session, appended by updateMap and handed to the summary screen
     * when saving.
     */
    private ArrayList<RoutePoint> mCurrentRoutePoints = new ArrayList<>();
    private Button btnRouteOptions;
    /**
     * Written by the camera-change listener, so a zoom or tilt the user picks survives the next
     * re-centring in updateMap.
     */
    private float routeTrackingZoom = 17.0f;
    private float routeTrackingTilt = 20;
    /**
     * Last non-zero bearing reported by a fix; keeps the camera from snapping north when a fix
     * reports 0.
     */
    private float rotationDegree = 0;
    private boolean isTrackingRoute = false;
    /**
     * Time from earlier tracking sessions; the running session adds now minus
     * routeNavigationInitTimestamp, so 60000 stored plus a start 30 s ago shows 90 s.
     */
    private int routeNavigationTimeInterval = 0; // In milliseconds
    private long routeNavigationInitTimestamp; // In milliseconds
    private Timer routeNavigationUIUpdateTimer;
    private TextView currentSpeedTextView;
    private LinearLayout currentSpeedLayout;
    private Location userLocation;
    private Location lastTrackedLocation;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Guards start and stop so updates and the timer are never registered twice or removed when
     * not running.
     */
    private boolean isRequestingLocation = false;
    private Polyline mCurrentRoutePolyline;
    private WRRouteHelper routeHelper;
    /**
     * Set while the options menu is open so onResume does not restart tracking behind it; cleared
     * in onOptionClicked.
     */
    private boolean isPaused = false;

    /***************************************************************************
        Getter & Setter
     **************************************************************************/
    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    public boolean isNavigating() {
        return viewState == ViewState.ViewStateNavigating;
    }

    /***************************************************************************
        Fragment View Controlller Methods
     **************************************************************************/
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view != null) {
            // A View can have only one parent, so the cached view is detached before it is
            // returned for a new container.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // If inflation throws InflateException, the previous static view is returned unchanged.
        try {
            view = inflater.inflate(R.layout.fragment_route_map, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Keep screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvTitle = (TextView)  view.findViewById(R.id.tvTitle);
        lblTiempoVal = (TextView)  view.findViewById(R.id.lblTiempoVal);
        lblDistanciaVal = (TextView)  view.findViewById(R.id.lblDistanciaVal);
        currentSpeedTextView = (TextView) view.findViewById(R.id.routeMapCurrentSpeedTextView);
        currentSpeedLayout = (LinearLayout) view.findViewById(R.id.routeMapCurrentSpeedLayout);

        layTopBar = (RelativeLayout) view.findViewById(R.id.top_bar);
        layBottomBar = (RelativeLayout) view.findViewById(R.id.bottom_container);

        // This first listener starts navigation; setNavigationUI later replaces it with one that
        // opens the pause menu.
        btnRouteOptions = (Button) view.findViewById(R.id.btnRouteOptions);
        btnRouteOptions.setText(getString(R.string.routeNavigationNavigateButtonTitle));
        btnRouteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if the user has an active subscription
                if(! UserManagerWeRide.getInstance().isUserSuscribed() && !route.getIsMine()){
                    // Present inapp billing fragment
                    InappBillingFragment fr = new InappBillingFragment();
                    // Users without a subscription may only navigate routes of their own; any
                    // other route sends them to the billing screen instead.
                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-inapp_billing", true);
                }
                else {
                    changeToViewState(ViewState.ViewStateNavigating);
                }
            }
        });

        // Create native android map if Google Play Services are installed
        createMap();
        // Decide the initial view state
        if(viewState == ViewState.ViewStateUnknown) {
            // Resolved only once: a route is first shown for viewing, while no route means
            // recording starts at once.
            if(route != null)
                viewState = ViewState.ViewStateViewing;
            else
                viewState = ViewState.ViewStateNavigating;
        }

        // With a route, the state change waits until the points arrive in syncDone; without one it
        // is applied immediately below.
        if(route != null) {
            tvTitle.setText(route.getRouteName());
            lblTiempoVal.setText(Globals.formatTime(route.getTotalTime()));
            lblDistanciaVal.setText(Globals.formatDistance(getActivity(), route.getTotalMeters()));

            // Fetch remote waypoints
            progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
            // An existing handler is reused, and setRoute runs either way so it fetches the
            // current route.
            if (handlerPoints == null)
                handlerPoints = new SyncHandlerGetRoutePoints(getActivity(), this, route);
            handlerPoints.setRoute(route);
            handlerPoints.start();
        }
        else {
            changeToViewState(viewState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume location tracking
        if(mGoogleApiClient != null && ! isPaused){
            startLocationRequest();

            // removeFinishPointsFromMap ends with updateMap, so the travelled line and camera are
            // refreshed as well.
            if(mCurrentRoutePoints.size() > 0)
                removeFinishPointsFromMap();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The base class's resume notification reuses the same restart logic as the lifecycle
        // onResume.
        onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the keep-screen-on flag set in onViewCreated.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WRLog.d(TAG, "DESTROY");
        // Updates are removed before disconnecting, because stopLocationRequest only removes them
        // while the client is connected.
        stopLocationRequest();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        arr = null;
        if (map != null)
            map.clear();
    }

    /***************************************************************************
        Controller methods
     **************************************************************************/

    private void createMap(){
        // The map is a nested fragment, so it is found through the child fragment manager.
        SupportMapFragment frMap = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.routeMap);

        // Check Google Play Services availability
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Showing status
        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
            // Show the error dialog only if it is still allowed
            if(Globals.getShowMapsDialog()) {
                // Clearing the flag keeps the Play Services error dialog from being shown again on
                // later screens.
                Globals.clearShowMapsDialog();
                int requestCode = 10;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
                dialog.show();
            }

        }
        else { // Google Play Services are available
            // Getting GoogleMap object from the fragment
            map = frMap.getMap();

            // Initialize map
            initMap();
        }
    }

    /**
     * Free browsing and following are exclusive: true enables scroll, rotate and compass and hides
     * the my-location layer; false locks panning and shows the user's dot and button. Zoom
     * gestures stay on either way.
     */
    private void enableMapGestures(boolean enable){
        map.getUiSettings().setScrollGesturesEnabled(enable);
        map.getUiSettings().setRotateGesturesEnabled(enable);
        map.getUiSettings().setCompassEnabled(enable);
        map.getUiSettings().setMyLocationButtonEnabled(!enable);
        map.setMyLocationEnabled(!enable);
    }

    /**
     * Runs from createMap only when Play Services are available; otherwise map stays null and the
     * map listeners and routeHelper are never set.
     */
    private void initMap(){
        isTrackingRoute = false;
        currentSpeedLayout.setVisibility(View.GONE);
        routeNavigationTimeInterval = 0;

        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            enableMapGestures(true);

            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    final float zoom = cameraPosition.zoom;
                    final float tilt = cameraPosition.tilt;
                    WRLog.d(TAG, "New zoom: " + zoom + ", previous zoom: " + routeTrackingZoom + ",orientation: " + cameraPosition.bearing + ", tilt: " + cameraPosition.tilt);
                    // A zoom of exactly 2 is never stored as the tracking zoom.
                    if (routeTrackingZoom != zoom && zoom != 2) {
                        routeTrackingZoom = zoom;
                    }

                    if(routeTrackingTilt != tilt){
                        routeTrackingTilt = tilt;
                    }
                }
            });

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Metres per second times 3600 / 1000 gives km/h, so 5 m/s shows as 18.
                    final int currentSpeed = Math.round(location.getSpeed() * 3600 / 1000); // In km/h
                    currentSpeedTextView.setText(String.valueOf(currentSpeed));
                    WRLog.d(TAG, "onLocationChanged: " + location + ", speed: " + currentSpeed);
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Any tap on the map shows or hides the header and footer.
                    toggleMapFullscreen();
                }
            });

            // Initialize route helper
            routeHelper = new WRRouteHelper(getActivity(), map);
        }
    }

    /**
     * connect is asynchronous, so tracking does not start here; onConnected calls
     * startLocationRequest once the client is ready.
     */
    private void initLocationTracking(){
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(POSITION_TRACKING_TIME_INTERVAL);
        mLocationRequest.setFastestInterval(POSITION_TRACKING_TIME_INTERVAL);
        mLocationRequest.setSmallestDisplacement(POSITION_TRACKING_MIN_DISPLACEMENT); // 10M
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connect Api services
        mGoogleApiClient.connect();

        // Check that GPS is enabled
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the user is asked to open location settings; choosing no leaves tracking
        // to whatever providers remain.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Globals.showDialogWithTwoButtons(getActivity(), R.string.location, R.string.locationServiceDisabled, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Globals.enableLocationSettings(getActivity());
                }
            }, null);
        }
    }

    /**
     * The session clock restarts here, while time from earlier sessions stays in
     * routeNavigationTimeInterval.
     */
    private void startLocationRequest(){
        if(!isRequestingLocation && mGoogleApiClient != null  && mGoogleApiClient.isConnected()){
            WRLog.d(TAG, "Location request started");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            routeNavigationInitTimestamp = System.currentTimeMillis();

            routeNavigationUIUpdateTimer = new Timer();

            // Schedule a repeating timer for updating UI
            routeNavigationUIUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public synchronized void run() {
                    // The Timer runs on a background thread; posting through the label runs
                    // updateRouteTimer on the UI thread, first immediately and then every 2000 ms.
                    lblTiempoVal.post(new Runnable() {
                        public void run() {
                            WRLog.d(TAG, "Route timer updated from timertask.");
                            updateRouteTimer();
                        }
                    });
                }
            }, 0, 2000);

            isRequestingLocation = true;
        }
    }

    /**
     * Folds the running session into the stored interval before stopping: 60000 stored and a
     * session of 45000 gives 105000.
     */
    private void stopLocationRequest(){
        if(isRequestingLocation) {
            WRLog.d(TAG, "Location request stopped");
            // Update interval timer
            if(routeNavigationInitTimestamp > 0)
                routeNavigationTimeInterval = (int)(routeNavigationTimeInterval + (System.currentTimeMillis() - routeNavigationInitTimestamp));

            // Updates can only be removed from a connected client.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            isRequestingLocation = false;

            // Cancel ui update timer
            WRLog.d(TAG, "Timertask cancelled.");

            // A cancelled Timer cannot be scheduled again, so it is dropped and
            // startLocationRequest creates a fresh one.
            if (routeNavigationUIUpdateTimer != null) {
                routeNavigationUIUpdateTimer.cancel();
                routeNavigationUIUpdateTimer.purge();
                routeNavigationUIUpdateTimer = null;
            }
        }
    }

    /**
     * Toggles the fullscreen map by hiding or showing the interface header & footer
     */
    private void toggleMapFullscreen() {
        // Header and footer always switch together, keyed off the header's visibility.
        if(layTopBar.getVisibility() == View.VISIBLE){
            layTopBar.setVisibility(View.GONE);
            layBottomBar.setVisibility(View.GONE);
        }
        else {
            layTopBar.setVisibility(View.VISIBLE);
            layBottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zooms to the actual user location
     */
    private void updateMap(){
        // Does nothing until the first fix has arrived in onLocationChanged.
        if(userLocation != null){
            WRLog.d(TAG, "MAP UPDATED");
            final int currentSpeed = Math.round(userLocation.getSpeed() * 3600 / 1000); // In km/h
            currentSpeedTextView.setText(String.valueOf(currentSpeed));

            // Update bearing rotation
            if(userLocation.getBearing() != 0){
                rotationDegree = userLocation.getBearing();
            }

            LatLng userLocationLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            CameraPosition pos = CameraPosition.builder().target(userLocationLatLng).bearing(rotationDegree).zoom(routeTrackingZoom).tilt(routeTrackingTilt).build();
            // Compares object references, so a second call with the same fix, as from
            // removeFinishPointsFromMap, does not add a duplicate point.
            if (userLocation != lastTrackedLocation) {
                mCurrentRoutePoints.add(new RoutePoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getBearing(), userLocation.getAccuracy(), userLocation.getSpeed(), userLocation.getTime(), PointType.nonePoint));
                lastTrackedLocation = userLocation;
            }

            // Paint user location path
            if(mCurrentRoutePoints.size() > 1){
                // Delete actual route line
                if(mCurrentRoutePolyline != null)
                    mCurrentRoutePolyline.remove();

                // A line needs at least two points; the previous polyline is removed first so only
                // one travelled line is ever drawn.
                mCurrentRoutePolyline = routeHelper.paintRouteInMapWithColor(mCurrentRoutePoints, Globals.MAP_PLYLINE_CURRENT_ROUTE_COLOR, 1000);
            }

            // Send location animation
            map.animateCamera(CameraUpdateFactory.newCameraPosition(pos), MAP_ANIMATION_DURATION, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {}

                @Override
                public void onCancel() {}
            });

            WRLog.d(TAG, "Route timer updated from updateMap().");
            // Each new fix also refreshes the elapsed-time label, besides the timer task.
            updateRouteTimer();
        }
    }

    private void updateRouteTimer(){
        // A zero timestamp means tracking never started, so the label keeps the route's total
        // time.
        if(routeNavigationInitTimestamp > 0){
            // Shown time is the stored interval plus the running session; this string with seconds
            // is only logged, the label uses the one without.
            String timeStringWithSeconds = Globals.getTimeStringFromTimestamp(routeNavigationTimeInterval + (System.currentTimeMillis() - routeNavigationInitTimestamp), true);
            WRLog.d(TAG, "routeNavigationTimeInterval: " + timeStringWithSeconds);
            String timeString = Globals.getTimeStringFromTimestamp(routeNavigationTimeInterval + (System.currentTimeMillis() - routeNavigationInitTimestamp), false);
            lblTiempoVal.setText(timeString);
        }
    }

    /**
     * Navigating goes through toggleNavigation, which flips tracking, so applying Navigating twice
     * turns tracking off again; Viewing only records the screen view.
     */
    private void changeToViewState(ViewState viewState){
        this.viewState = viewState;
        if(viewState == ViewState.ViewStateNavigating) {
            toggleNavigation();
            // Check if its possible to check route or its just keep recording it
            if (route != null) {
                WRAnalytics.trackScreenView("And_Navigate-route");
            } else {
                WRAnalytics.trackScreenView("And_Record-route");
            }
        }
        else{
            WRAnalytics.trackScreenView("And_View-route-map");
        }
    }

    /**
     * A connected client is reused; otherwise a new one is built and tracking starts later from
     * onConnected.
     */
    private void toggleNavigation() {
        isTrackingRoute = !isTrackingRoute;
        if(isTrackingRoute){
            setNavigationUI();

            // Start location request
            if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
                startLocationRequest();
            }
            else
                initLocationTracking();
        }
        else {
            // Turning tracking off restores free map gestures and labels the button to resume.
            currentSpeedLayout.setVisibility(View.GONE);
            btnRouteOptions.setText(R.string.routeNavigationResumeButtonTitle);
            enableMapGestures(true);
            stopLocationRequest();
        }
    }

    private void setNavigationUI(){
       // Check if its possible to check route or its just keep recording it
        tvTitle.setText((route != null ? getString(R.string.routeNavigationNavigatingNavigationTitle) : getString(R.string.routeNavigationRecordingNavigationTitle)));

        currentSpeedLayout.setVisibility(View.VISIBLE);
        // Elapsed time restarts from zero in the label; the distance fields are hidden while
        // navigating.
        lblTiempoVal.setText("0h:0m");
        lblDistanciaVal.setVisibility(View.INVISIBLE);
        // These views are looked up through the activity rather than the fragment's own view.
        getActivity().findViewById(R.id.lblDistancia).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.ivDistancia).setVisibility(View.INVISIBLE);
        btnRouteOptions.setText(R.string.routeNavigationPauseButtonTitle);
        // Replaces the navigate listener, so from now on the button pauses and shows the options
        // menu.
        btnRouteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Show menu with options: Save Route, Stop, Continue
            showOptionsMenu();
            }
        });

        // Disable map gestures
        if (map != null)
            enableMapGestures(false);
    }

    /**
     * Clears the map first so repeated loads do not stack overlays, then returns early when there
     * are no waypoints.
     */
    private void loadData() {
        //clears the map and sets up the complete item's list
        if (map != null) {
            try {
            	// route - A route must have at least 2 waypoints
                map.clear();

                if (arr == null || arr.size() == 0) {
                    return;
                }

                ArrayList<RoutePoint> staticRoutePoints = new ArrayList<>();
                for (JsonNode p : arr) {
                    // Each node gives latitude, longitude and a point type; the type falls back to
                    // an ordinary point when missing.
                    double lat = SyncHandler.doubleFromJSON("Lat", p);
                    double lng = SyncHandler.doubleFromJSON("Lon", p);
                    final int type = SyncHandler.intFromJSON("Type", p, RoutePoint.pointTypeToInt(PointType.nonePoint));
                    final PointType pointType = RoutePoint.intToPointType(type);

                    // Bearing, accuracy, speed and time are zero because the fetched waypoints
                    // carry only position and type.
                    RoutePoint point = new RoutePoint(lat, lng, 0, 0, 0, 0, pointType);
                    staticRoutePoints.add(point);
                }

                // Painted only with at least two points, since a route line needs two ends.
                if(staticRoutePoints.size() > 1)
                routeHelper.paintRouteInMapWithColor(staticRoutePoints, Globals.MAP_PLYLINE_COLOR,100, true);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while parsing or drawing is reported through Globals instead of
                // ending the app.
                Globals.handleException(getActivity(), TAG, e);
            }
        }
    }

    /**
     * Reached from the pause menu, where showOptionsMenu has already stopped tracking and folded
     * the session into routeNavigationTimeInterval, so the interval passed is current and the stop
     * here does nothing.
     */
    private void saveCurrentRoute(){
        // Save the current tracked points
        RouteNavigationSummaryFragment mapFragment = new RouteNavigationSummaryFragment();

        mapFragment.setTrackedRoute(mCurrentRoutePoints, routeNavigationTimeInterval);
        stopLocationRequest();
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, mapFragment, "RouteNavigatedSaveFragment", true);
    }

    /**
     * Continue restarts tracking and the timer; Stop stops them and pops the back stack to the
     * previous screen.
     */
    public void showOnExitConfirmDialog() {
        int exitWarningMessage = (route != null ? R.string.navigateRouteExitWarningMsg : R.string.recordRouteExitWarningMsg);
        Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, exitWarningMessage, R.string.continuar, R.string.stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Resume timer and location request
                startLocationRequest();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stop location request and return to the previous screen
                stopLocationRequest();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Tracking stops before the menu opens so neither the clock nor the recorded path advances
     * while the user chooses.
     */
    private void showOptionsMenu(){
        isPaused = true;
        stopLocationRequest();
        CharSequence[] optionsList = new CharSequence[3];
        optionsList[0] = getString(R.string.routeNavigationSaveRouteButtonTitle);
        optionsList[1] = (route != null ? getString(R.string.routeNavigationStopNavigatingButtonTitle) : getString(R.string.routeNavigationStopRecordingButtonTitle));
        optionsList[2] = getString(R.string.routeNavigationResumeButtonTitle);

        // Menu entries are ordered to match onOptionClicked: 0 saves, 1 stops, 2 resumes.
        Globals.showDialogWithOptionsList(getActivity(), R.string.routeNavigationPauseButtonTitle, optionsList, false, this);
    }

    /**
     * Finish markers in the recorded points become ordinary points, then updateMap redraws the
     * line.
     */
    private void removeFinishPointsFromMap(){
        for(RoutePoint routePoint : mCurrentRoutePoints){
            if(routePoint.getType() == PointType.finishPoint){
                routePoint.setType(PointType.nonePoint);
            }
        }
        updateMap();
    }

    /*********************************************
        Delegate Methods
     ********************************************/

    @Override
    public void onOptionClicked(int index) {
        // Any index other than 0 or 1 resumes tracking.
        switch(index){
            case 0: // Save Route
                saveCurrentRoute();
                break;
            case 1: // Stop
                showOnExitConfirmDialog();
                break;
            default: // Continue
                startLocationRequest();
                break;
        }
        // Cleared after every choice, including Stop, which leaves its own confirm dialog open.
        isPaused = false;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        WRLog.d(TAG, "GoogleApi onConnected.");
        // Tracking for a newly built client starts here, once its asynchronous connect has
        // completed.
        startLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        WRLog.d(TAG, "GoogleApi onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        WRLog.d(TAG, "onLocationChanged: " + location + ", speed: " + (location.getSpeed() * 3600 / 1000));
        // Stored so updateMap works from this fix.
        userLocation = location;
        updateMap();
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Results that arrive after the fragment is detached are ignored.
        if (this.isAdded()) {
            if (success) {
                // Only the handler this fragment started is handled; clearing it lets a later
                // onViewCreated build a new one.
                if (handler == handlerPoints) {
                    arr = handlerPoints.getArr();
                    handlerPoints = null;
                    loadData();
                    // The view state deferred in onViewCreated is applied only after the waypoints
                    // are painted.
                    changeToViewState(viewState);
                }
            } else {
                // A cancelled sync is dropped without a message; otherwise the handler's own error
                // text is shown if it has one, else a generic connection error.
                if (handler.getCancelled()) {
                } else {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }
            if (handler == handlerPoints) {
                handlerPoints = null;
            }

            // The loading spinner is dismissed after every result, success or failure.
            if (progessDialog != null) {
                progessDialog.dismiss();
                progessDialog = null;
            }
        }
    }
}
