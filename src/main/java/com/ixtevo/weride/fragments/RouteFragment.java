/*
 * Builds a route on a map screen. The user places a start point at the map centre and then extends
 * the route, one segment at a time, to the current centre as a waypoint, break or finish point.
 * Each extension runs an asynchronous route request from the last point to the centre. The reply
 * in syncDone appends the returned track as unmarked points, draws a polyline and adds a marked
 * point holding the segment's distance and time, which doUndo later subtracts. The loading and
 * finished flags and the point count decide which buttons updateButtons enables, while a city
 * search and location updates move the camera.
 */
package com.ixtevo.weride.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.RoutePoint;
import com.ixtevo.weride.obj.RoutePointEdit;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGoogleMapCity;
import com.ixtevo.weride.sync.SyncHandlerGetGoogleMapRoute;

public class RouteFragment extends RouteMapBaseFragment implements LocationListener, SyncHandlerDelegate {

    /**
     * Held in a static field, so the inflated view is shared by every instance of this class and
     * outlives any single one; it is exposed through getInflatedView and setInflatedView below.
     */
    private static View view = null;

    private Button btnStart = null;
    private Button btnWayPoint = null;
    private Button btnParada = null;
    private Button btnStop = null;
    private Button btnSave = null;
    private Button btnUndo = null;
    private Button btnSearch = null;
    private Button btnGps = null;
    private Button btnClear = null;
    private TextView lblTiempoVal = null;
    private TextView lblDistanciaVal = null;
    private ProgressBar progressBar = null;
    private ImageView ivSearch = null;
    private EditText etSearch = null;

    private LocationManager locationManager = null;
    private String locationProvider = null;
    private Location userLocation = null;

    /**
     * Set when a finish segment is added; it turns off the segment buttons and turns on Save until
     * doUndo or doClear resets it.
     */
    private boolean finished = false;
    /**
     * True while a route or city request is running; updateButtons then disables every button, and
     * syncDone clears it.
     */
    private boolean loading = false;

    /**
     * Both handlers are created on first use and set back to null after each reply or on pause, so
     * a later request gets a fresh handler.
     */
    private SyncHandlerGetGoogleMapRoute handlerGoogleMapRoute = null;
    private SyncHandlerGetGoogleMapCity handlerGoogleMapCity = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_route;
    }

    @Override
    protected View getInflatedView() {
        return this.view;
    }

    @Override
    protected void setInflatedView(View view) {
        this.view = view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Picks the best enabled provider meeting coarse accuracy; if none is enabled it falls
        // back to the network provider, so onResume still has a provider name to check and prompt
        // for.
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_COARSE);
        this.locationProvider = this.locationManager.getBestProvider(crit, true);
        if (this.locationProvider == null) {
            this.locationProvider = LocationManager.NETWORK_PROVIDER;
        }

        this.btnStart = (Button) view.findViewById(R.id.btnStart);
        this.btnWayPoint = (Button) view.findViewById(R.id.btnWayPoint);
        this.btnParada = (Button) view.findViewById(R.id.btnParada);
        this.btnStop = (Button) view.findViewById(R.id.btnStop);
        this.btnSave = (Button) view.findViewById(R.id.btnSave);
        this.btnUndo = (Button) view.findViewById(R.id.btnUndo);
        this.btnSearch = (Button) view.findViewById(R.id.btnSearch);
        this.btnGps = (Button) view.findViewById(R.id.btnGps);
        this.btnClear = (Button) view.findViewById(R.id.btnClear);
        this.lblTiempoVal = (TextView) view.findViewById(R.id.lblTiempoVal);
        this.lblDistanciaVal = (TextView) view.findViewById(R.id.lblDistanciaVal);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
        this.etSearch = (EditText) view.findViewById(R.id.etSearch);

        // Disabled first; updateButtons then enables only what the current state allows.
        this.btnWayPoint.setEnabled(false);
        this.btnParada.setEnabled(false);
        this.btnStop.setEnabled(false);
        this.btnSave.setEnabled(false);
        this.btnUndo.setEnabled(false);
        this.btnClear.setEnabled(false);
        updateButtons();
        updateLabels();

        // Without a map no listeners are attached, so every button stays inert.
        if (this.map != null) {
            this.map.setMyLocationEnabled(true);

            this.map.getUiSettings().setMyLocationButtonEnabled(false);

            // Centres and zooms on the first non-null fix from the map's own location layer, then
            // unregisters itself so later fixes never move the camera.
            this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    RouteFragment.this.userLocation = location;
                    if (RouteFragment.this.userLocation != null) {
                        doGps(true);
                        RouteFragment.this.map.setOnMyLocationChangeListener(null);
                        RouteFragment.this.btnGps.setEnabled(!RouteFragment.this.loading);
                    }
                }
            });

            this.btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doStart();
                }
            });
            this.btnWayPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doWayPoint();
                }
            });
            this.btnParada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doParadaPoint();
                }
            });
            this.btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doStop();
                }
            });
            this.btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSave();
                }
            });
            this.btnUndo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Globals.showDialogWithTwoButtons(getActivity(), R.string.route, R.string.createRouteUndoLastPointConfirmAlertMessage, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doUndo();
                        }
                    }, null);
                }
            });
            this.btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSearch();
                }
            });
            this.btnGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doGps(false);
                }
            });
            this.btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Globals.showDialogWithTwoButtons(getActivity(), R.string.route, R.string.routeDetailDeleteRouteConfirmAlertMsg, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doClear();
                        }
                    }, null);
                }
            });

            // Enter is consumed on both key down and key up, but the search runs only on down, so
            // one press sends one request.
            this.etSearch.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            doSearchText();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WRAnalytics.trackScreenView("And_Create-route");
        if (this.locationManager != null && this.locationProvider != null) {
            if (this.locationManager.isProviderEnabled(this.locationProvider)) {
                // Updates arrive at most every 5000 ms and 10 m of movement.
                this.locationManager.requestLocationUpdates(this.locationProvider, 5000, 10, this);
                // The last known fix seeds userLocation so the camera can move to the user before
                // the first update arrives.
                if (this.userLocation == null) {
                    this.userLocation = this.locationManager.getLastKnownLocation(this.locationProvider);
                    if (this.userLocation != null) {
                        doGps(true);
                    }
                }
            } else {
                // The chosen provider is off, so the user is asked whether to open the location
                // settings.
                Globals.showDialogWithTwoButtons( getActivity(), R.string.location, R.string.locationServiceDisabled, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.enableLocationSettings(getActivity());
                    }
                }, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates and cancels both pending requests; nulling the fields makes the next
        // request create a new handler.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }

        if (this.handlerGoogleMapRoute != null) {
            this.handlerGoogleMapRoute.cancel();
            this.handlerGoogleMapRoute = null;
        }

        if (this.handlerGoogleMapCity != null) {
            this.handlerGoogleMapCity.cancel();
            this.handlerGoogleMapCity = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        System.out.println("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
        // Moves the camera only on the first fix and only while the route is empty, so later fixes
        // never disturb point placement.
        if (this.userLocation == null && this.route.getPointsCount() == 0 && this.map != null) {
            this.userLocation = location;
            doGps(true);
        }
        this.userLocation = location;
        // The GPS button follows whether a location is known, and stays off while loading.
        this.btnGps.setEnabled(!this.loading && this.userLocation != null);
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
    protected RoutePointEdit createNewPoint(PointType type, double lat, double lon, boolean addMarker) {
        RoutePointEdit p = super.createNewPoint(type, lat, lon, addMarker);
        this.route.getPoints().add(p);
        updateButtons();
        return p;
    }

    /**
     * Requests a route from the last point in the list to the current camera centre. At least one
     * point must exist because the last index is read; the segment buttons are only enabled when
     * points exist. Setting loading before start keeps every button off until syncDone clears it.
     */
    private void createNewRoute() {
        if (this.map != null) {

            if (this.handlerGoogleMapRoute == null) {
                this.handlerGoogleMapRoute = new SyncHandlerGetGoogleMapRoute(getActivity(), this);
            }
            this.loading = true;
            updateButtons();
            this.progressBar.setVisibility(View.VISIBLE);

            // Route from the last point to the current map center
            RoutePointEdit p = (RoutePointEdit) this.route.getPoints().get(this.route.getPointsCount() - 1);

            this.handlerGoogleMapRoute.setLatitudeStart(p.getLatitude());
            this.handlerGoogleMapRoute.setLongitudeStart(p.getLongitude());
            this.handlerGoogleMapRoute.setLatitudeFinish(this.map.getCameraPosition().target.latitude);
            this.handlerGoogleMapRoute.setLongitudeFinish(this.map.getCameraPosition().target.longitude);
            this.handlerGoogleMapRoute.start();

        }
    }

    /**
     * Places the start point with a marker at the camera centre; its button is only enabled while
     * the route is empty.
     */
    private void doStart() {
        this.routeType = PointType.startPoint;
        createNewPoint(this.routeType, this.map.getCameraPosition().target.latitude, this.map.getCameraPosition().target.longitude, true);
    }

    /**
     * routeType is set before the request so syncDone knows which kind of marked point ends the
     * segment; the break and finish actions below work the same way.
     */
    private void doWayPoint() {
        this.routeType = PointType.wayPoint;
        createNewRoute();
    }

    private void doParadaPoint() {
        this.routeType = PointType.breakPoint;
        createNewRoute();
    }

    private void doStop() {
        this.routeType = PointType.finishPoint;
        createNewRoute();
    }

    private void doSave() {
        RouteSaveFragment frSave = new RouteSaveFragment();
        frSave.setRoute(this.route);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frSave, "fragment-route-save", true);
    }

    private void doUndo() {
        // Only a finish segment sets finished, and no points can be added after it, so an undo in
        // that state removes the finish point and reopens the route.
        if (this.finished) {
            this.finished = false;
        }

        // The last point is a marked one, because each segment ends with its marked point. Its
        // stored distance and time cover the whole segment, so subtracting them restores the
        // totals.
        RoutePointEdit p = (RoutePointEdit) this.route.getPoints().get(this.route.getPointsCount() - 1);

        if (p.getMarker() != null) {
            p.getMarker().remove();
        }
        if (p.getPolyline() != null) {
            p.getPolyline().remove();
        }
        if (p.getType() == PointType.wayPoint) {
            this.wayPointsNum--;
        }

        this.route.incTotalMeters(-p.getDistance());
        this.route.incTotalTime(-p.getTime());

        this.route.getPoints().remove(p);

        // Drop the intermediate track points back to the previous marked point
        if (this.route.getPointsCount() > 0) {
            // Example: [start, t1, t2, t3, waypoint] becomes [start, t1, t2, t3] after the removal
            // above, and the loop then drops t3, t2 and t1, stopping at start. Undoing the start
            // point leaves the list empty, so the loop is skipped.
            PointType pt = PointType.nonePoint;
            while (pt == PointType.nonePoint) {
                RoutePointEdit p1 = (RoutePointEdit) this.route.getPoints().get(this.route.getPointsCount() - 1);
                pt = p1.getType();
                if (pt == PointType.nonePoint) {
                    this.route.getPoints().remove(p1);
                }
            }
        }

        updateButtons();
        updateLabels();
    }

    private void doSearch() {
        // The search icon's visibility stands for whether the search bar is open.
        if (!this.ivSearch.isShown()) {
            showSearch();
        } else {
            hideSearch();
        }
    }

    private void showSearch() {
        this.ivSearch.setVisibility(View.VISIBLE);
        this.etSearch.setVisibility(View.VISIBLE);
        this.etSearch.requestFocus();
        AndroidUtils.showKeyboard(getActivity(), this.etSearch);
    }

    private void hideSearch() {
        AndroidUtils.hideKeyboard(getActivity(), this.etSearch);
        this.etSearch.setVisibility(View.INVISIBLE);
        this.ivSearch.setVisibility(View.INVISIBLE);
    }

    private void doSearchText() {
        this.etSearch.clearFocus();
        AndroidUtils.hideKeyboard(getActivity(), this.etSearch);
        // Empty text just closes the search. Otherwise the text goes to the city lookup, and the
        // bar closes only after a successful reply.
        if (this.etSearch.getText().toString().length() == 0) {
            hideSearch();
        } else {
            if (this.handlerGoogleMapCity == null) {
                this.handlerGoogleMapCity = new SyncHandlerGetGoogleMapCity(getActivity(), this);
            }
            this.loading = true;
            updateButtons();
            this.progressBar.setVisibility(View.VISIBLE);
            this.handlerGoogleMapCity.setCity(this.etSearch.getText().toString());
            this.handlerGoogleMapCity.start();
        }
    }

    private void doGps(boolean setZoom) {
        if (this.map != null && this.userLocation != null) {
            CameraPosition cpos = this.map.getCameraPosition();
            // With setZoom true (first fix) the zoom becomes 12, while the GPS button keeps the
            // current zoom; tilt and bearing are kept in both cases.
            CameraPosition pos = new CameraPosition(new LatLng(this.userLocation.getLatitude(), this.userLocation.getLongitude()), setZoom ? 12.0f : cpos.zoom, cpos.tilt, cpos.bearing);
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    private void doClear() {
        this.finished = false;
        if (this.map != null) {
            // map.clear removes every marker and polyline at once, so the points need no per-point
            // cleanup as in doUndo.
            this.map.clear();
        }
        this.route.getPoints().clear();
        this.route.setTotalMeters(0);
        this.route.setTotalTime(0);
        updateLabels();
        updateButtons();
    }

    private void updateButtons() {
        // While a request runs every button is off, including GPS, so no action can change the
        // route before the reply is applied.
        if (this.loading) {
            this.btnStart.setEnabled(false);
            this.btnWayPoint.setEnabled(false);
            this.btnParada.setEnabled(false);
            this.btnStop.setEnabled(false);
            this.btnSave.setEnabled(false);
            this.btnUndo.setEnabled(false);
            this.btnSearch.setEnabled(false);
            this.btnGps.setEnabled(false);
            this.btnClear.setEnabled(false);
        } else {

            // Example: after Start, points=1 and finished=false, so Start and Save are off and
            // Waypoint, Break, Stop, Undo and Clear are on. After a finish segment, finished=true
            // turns the three segment buttons off and Save on.
            boolean hasMap = this.map != null;
            boolean hasPoints = this.route.getPointsCount() > 0;

            this.btnStart.setEnabled(hasMap && !hasPoints);
            this.btnWayPoint.setEnabled(hasMap && hasPoints && !this.finished);
            this.btnParada.setEnabled(hasMap && hasPoints && !this.finished);
            this.btnStop.setEnabled(hasMap && hasPoints && !this.finished);
            this.btnSave.setEnabled(hasMap && hasPoints && this.finished);
            this.btnUndo.setEnabled(hasMap && this.route.getPointsCount() > 0);
            this.btnSearch.setEnabled(hasMap);
            this.btnGps.setEnabled(hasMap && this.userLocation != null);
            this.btnClear.setEnabled(hasMap && hasPoints);
        }
    }

    private void updateLabels() {
        this.lblTiempoVal.setText(Globals.formatTime(this.route.getTotalTime()));
        this.lblDistanciaVal.setText(Globals.formatDistance(getActivity(), this.route.getTotalMeters()));
    }

    @Override
    public void syncDone(final boolean success, final SyncHandler handler) {
        // Replies that arrive after the fragment is detached are ignored entirely, leaving loading
        // and the handler field unchanged.
        if (isAdded()) {

            try {

                if (success) {
                    if (handler == this.handlerGoogleMapRoute) {
                        // A zero-length route adds no points; the buttons are still restored in
                        // the finally block.
                        if (this.handlerGoogleMapRoute.getTotalMeters() > 0) {
                            if (this.routeType == PointType.finishPoint) {
                                this.finished = true;
                            }
                            PolylineOptions polyOpt = new PolylineOptions().width(5).color(Globals.MAP_PLYLINE_COLOR);
                            for (RoutePoint routePoint : this.handlerGoogleMapRoute.getPoints()) {
                                // Each returned coordinate becomes an unmarked track point and a
                                // polyline vertex, so the list keeps the path that doUndo later
                                // trims.
                                createNewPoint(PointType.nonePoint, routePoint.getLatitude(), routePoint.getLongitude(), false);
                                polyOpt.add(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
                            }
                            // The last returned coordinate is repeated as the marked point of
                            // routeType. That point owns the segment's polyline, distance and
                            // time.
                            RoutePoint lastRoutePoint = this.handlerGoogleMapRoute.getPoints().get(this.handlerGoogleMapRoute.getPoints().size() - 1);
                            if (this.map != null) {
                                Polyline polyline = this.map.addPolyline(polyOpt);
                                RoutePointEdit point = createNewPoint(this.routeType, lastRoutePoint.getLatitude(), lastRoutePoint.getLongitude(), true);
                                if (point != null) {
                                    point.setPolyline(polyline);
                                    point.setDistance(this.handlerGoogleMapRoute.getTotalMeters());
                                    point.setTime(this.handlerGoogleMapRoute.getTotalTime());
                                }
                            }
                            // The totals grow by the segment's values, the same amounts doUndo
                            // subtracts.
                            this.route.incTotalMeters(this.handlerGoogleMapRoute.getTotalMeters());
                            this.route.incTotalTime(this.handlerGoogleMapRoute.getTotalTime());
                        }
                    } else if (handler == this.handlerGoogleMapCity && this.map != null) {
                        CameraPosition cpos = this.map.getCameraPosition();
                        // Moves to the found city while keeping zoom, tilt and bearing, then
                        // clears and closes the search bar.
                        CameraPosition pos = new CameraPosition(new LatLng(this.handlerGoogleMapCity.getLatitude(), this.handlerGoogleMapCity.getLongitude()), cpos.zoom, cpos.tilt, cpos.bearing);
                        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                        this.etSearch.setText("");
                        hideSearch();
                    }
                } else if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }

                // The handler that replied is dropped so the next request of its kind builds a new
                // one.
                if (handler == this.handlerGoogleMapCity) {
                    this.handlerGoogleMapCity = null;
                } else if (handler == this.handlerGoogleMapRoute) {
                    this.handlerGoogleMapRoute = null;
                }

            } finally {
                // This sits in finally, so loading is cleared and the buttons come back even if
                // handling the reply throws.
                this.loading = false;
                updateLabels();
                updateButtons();
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

}
