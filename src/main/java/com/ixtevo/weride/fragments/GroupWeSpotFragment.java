/*
 * Shows where a group's members are on a map while the group's WeSpot sharing is on, and lets the
 * user switch sharing on or off, search for a city, and jump to their own position. onViewCreated
 * wires the views and map listeners and starts the first load. loadData redraws the map from a
 * SyncHandlerGetWeSpotByGroup request, and syncDone picks its branch by which of the three sync
 * handlers reported. While WeSpot is active, each member reply schedules the next loadData after a
 * delay, so the map refreshes in a loop until the state turns inactive or onPause removes the
 * callback. The loading flag and userMarkerMap are shared by these steps, and group must be set
 * before the view is created.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.activities.MainActivity;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.RoutePointEdit;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.obj.WeSpot;
import com.ixtevo.weride.obj.WeSpotUser;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGoogleMapCity;
import com.ixtevo.weride.sync.SyncHandlerGetWeSpotByGroup;
import com.ixtevo.weride.sync.SyncHandlerUpdateWeSpot;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Fragment with display users on map
 */
public class GroupWeSpotFragment extends RouteMapBaseFragment implements SyncHandlerDelegate, GoogleMap.OnMarkerClickListener {

    /**
     * Polling interval in milliseconds (5 000) for runnableGps while no user location is known
     * yet.
     */
    private static final int CHECK_GPS_DELAY = 5 * 1000;
    /**
     * Delay in milliseconds (10 000) between member refreshes; syncDone posts it after each active
     * reply.
     */
    private static final int RELOAD_DATA_DELAY = 10 * 1000;

    /**
     * Held in a static field, so every instance of this fragment shares the one view returned by
     * getInflatedView.
     */
    private static View view=null;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_group_wespot;
    }

    @Override
    protected View getInflatedView() {
        return view;
    }

    @Override
    protected void setInflatedView(View view) {
        GroupWeSpotFragment.view=view;
    }

    private Button btnSearch=null;
    private Button btnGps=null;
    private ProgressBar progressBar=null;
    private ImageView ivSearch=null;
    private EditText etSearch=null;
    private ImageButton btnWeSpotOff=null;
    private ImageButton btnWeSpotOn=null;
    private View lNote=null;
    private ImageView ivWeSpot=null;

    /**
     * Must be set through setGroup before onViewCreated, since onViewCreated, onResume, loadData
     * and doWeSpot read it without a null check.
     */
    private Group group=null;
    
    public Group getGroup() {
    	return group;
    }
    public void setGroup(Group group) {
    	this.group = group;
    }

    /**
     * True while a member or city request is running; loadData does nothing while it is set, and
     * updateButtons disables search and GPS.
     */
    private boolean loading=false;

    /**
     * Set when onViewCreated had to start the location service; onPause then asks MainActivity to
     * check active WeSpots, and a successful switch-off clears it.
     */
    private boolean checkLocServiceOnPause=false;
    private ProgressDialog progessDialog=null;

    private SyncHandlerGetGoogleMapCity handlerGoogleMapCity=null;
    private SyncHandlerGetWeSpotByGroup handlerGetWeSpotGroup=null;
    private SyncHandlerUpdateWeSpot handlerUpdateWeSpot=null;

    /**
     * Links each member marker to its WeSpotUser for the info window adapter and click listener;
     * the user's own location marker is never added, so lookups for it return null.
     */
    private HashMap<Marker,WeSpotUser> userMarkerMap=new HashMap<Marker,WeSpotUser>();

    private final Handler handlerLoadDataDelayed=new Handler();
    /**
     * Runs one reload; loadData's result decides whether it is posted again.
     */
    private final Runnable runnableLoadDataDelayed=new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    /**
     * Index into weSpotImages of the frame now shown.
     */
    private short weSpotImgIdx=0;
    private int[] weSpotImages = {R.drawable.ico_wespot_active_1,
                                  R.drawable.ico_wespot_active_2,
                                  R.drawable.ico_wespot_active_3,
                                  R.drawable.ico_wespot_active_4};
    private final Handler handlerWeSpot=new Handler();
    /**
     * Animation step: advances the frame index and wraps it, so after index 3 comes 0, then
     * reposts itself every 300 ms until removeCallbacks stops it.
     */
    private final Runnable runnableWeSpot=new Runnable() {
        @Override
        public void run() {
            if (++weSpotImgIdx >= weSpotImages.length) {
                weSpotImgIdx = 0;
            }
            ivWeSpot.setImageResource(weSpotImages[weSpotImgIdx]);
            handlerWeSpot.postDelayed(this, 300);
        }
    };

    /**
     * Non-null only while polling for a first location; created in onViewCreated when no location
     * was known.
     */
    private Handler handlerGps=null;
    private final Runnable runnableGps=new Runnable() {
        public void run() {
            // Once a location exists, centers the map at zoom 12 and stops polling; otherwise
            // checks again after CHECK_GPS_DELAY.
            if (Globals.getLastUserLocation() != null) {
                // Cleared before doGps so onDestroy skips removeCallbacks once polling has ended.
                handlerGps=null;
                doGps(true);
                // updateButtons disabled the GPS button while no location existed, so it is
                // re-enabled here unless a load is running.
                btnGps.setEnabled(!loading && map!=null);
            } else {
                handlerGps.postDelayed(this, CHECK_GPS_DELAY);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnSearch=(Button)view.findViewById(R.id.btnSearch);
        btnGps=(Button)view.findViewById(R.id.btnGps);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        ivSearch=(ImageView)view.findViewById(R.id.ivSearch);
        etSearch=(EditText)view.findViewById(R.id.etSearch);
        btnWeSpotOff=(ImageButton)view.findViewById(R.id.btnWeSpotOff);
        btnWeSpotOn=(ImageButton)view.findViewById(R.id.btnWeSpotOn);
        TextView tvNote=(TextView)view.findViewById(R.id.tvNote);
        Button btnCloseNote=(Button)view.findViewById(R.id.btnCloseNote);
        lNote=view.findViewById(R.id.lNote);
        ivWeSpot=(ImageView)view.findViewById(R.id.ivWeSpot);

        tvNote.setText(Globals.getSpannableColor(getString(R.string.weSpotActivateWeSpotToSeeGroupMembers), getString(R.string.weSpot), getResources().getColor(R.color.blue)));

        // Marker listeners, info windows and button handlers are set only when a map is available.
        if (map!=null) {
            map.setOnMarkerClickListener(this);
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                	// Opens the member's details; the own-location marker has no entry here, so
                	// clicking its window does nothing.
                	WeSpotUser wespot_user = userMarkerMap.get(marker);
                    if (wespot_user!=null) {
                    	User user = new User();
                    	user.setUserID(wespot_user.getUserID());
                    	user.setUserName(wespot_user.getUserName());
                        // A member with an empty user ID gets no details screen.
                        if (!wespot_user.getUserID().equals("")) {
                            UserDetailsFragment frDetails=new UserDetailsFragment();
                            frDetails.setUser(user);
                            WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frDetails, "fragment-user-details", false);
                        }
                    }
                }
            });
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @SuppressLint("InflateParams")
                private final View contents = getActivity().getLayoutInflater().inflate(R.layout.map_marker_group, null);
                private final TextView tvUserLoc = new TextView(getActivity());
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the map's default window frame and asks getInfoContents
                    // for the inside only.
                    return null;
                }
                @Override
                public View getInfoContents(Marker marker) {
                	WeSpotUser user = userMarkerMap.get(marker);
                    // Markers not in userMarkerMap, such as the user's own position, show a plain
                    // black location label.
                    if (user==null) {
                        tvUserLoc.setText(R.string.location);
                        tvUserLoc.setTextColor(getResources().getColor(R.color.black));
                        return tvUserLoc;
                    }

                    TextView tvName=(TextView)contents.findViewById(R.id.tvName);
                    tvName.setText(user.getUserName());
                    TextView tvLocation=(TextView)contents.findViewById(R.id.tvLocation);
                    // Cleared on each call because the reused view would otherwise keep the
                    // previous member's text.
                    tvLocation.setText("");
                    ImageView ivFoto = (ImageView)contents.findViewById(R.id.ivFoto);
                    // Reset to the default avatar first so a previous member's photo is not shown
                    // while Picasso loads the new one.
                    ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
                    if (user.getPictureURL()!=null && user.getPictureURL().length()>0) {
                        String url = user.getPictureURL();
                        Picasso.with(getActivity()).load(url).placeholder(R.drawable.ico_avatar_grupo).error(R.drawable.ico_avatar_grupo).into(ivFoto);
                    }

                    return contents;
                }
            });
        }

        updateButtons();

        // Exactly one of the two toggle buttons is visible, matching the group's current state.
        btnWeSpotOff.setVisibility(group.getWeSpotActive()?View.GONE:View.VISIBLE);
        btnWeSpotOn.setVisibility(!group.getWeSpotActive()?View.GONE:View.VISIBLE);
        if (group.getWeSpotActive()) {
            lNote.setVisibility(View.GONE);
            // Starts the frame animation; the note about activating WeSpot is hidden because
            // sharing is already on.
            handlerWeSpot.postDelayed(runnableWeSpot, 300);
        }

        // Centers at once if a location is known; otherwise starts the location service and polls
        // until one arrives.
        if (Globals.getLastUserLocation() != null) {
            doGps(true);
        } else {
            checkLocServiceOnPause=true;
            ((MainActivity)getActivity()).startLocationService();
            handlerGps=new Handler();
            handlerGps.postDelayed(runnableGps, CHECK_GPS_DELAY);
        }

        if (map != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSearch();
                }
            });
            btnGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doGps(false);
                }
            });
            etSearch.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter is consumed on both down and up so the key does nothing else, but the
                    // search runs only on down, once per press.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            doSearchText();
                        }
                        return true;
                    }
                    return false;
                }
            });
            btnWeSpotOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The off-state button turns WeSpot on, and the on-state button below turns it
                    // off.
                    doWeSpot(true);
                }
            });
            btnWeSpotOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doWeSpot(false);
                }
            });
            btnCloseNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lNote.setVisibility(View.GONE);
                }
            });
        }

        // onResume also calls loadData right after this, but the loading flag makes that second
        // call a no-op while this request runs.
        if (group.getWeSpotActive()) {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counted on every resume, including returns from other screens.
        WRAnalytics.trackScreenView("And_group-wespot");

        if (group.getWeSpotActive()) {
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each running request is cancelled and its handler dropped, so the next request creates a
        // new one.
        if (handlerGoogleMapCity!=null) {
            handlerGoogleMapCity.cancel();
            handlerGoogleMapCity=null;
        }
        if (handlerGetWeSpotGroup!=null) {
            handlerGetWeSpotGroup.cancel();
            handlerGetWeSpotGroup=null;
        }
        if (handlerUpdateWeSpot!=null) {
            handlerUpdateWeSpot.cancel();
            handlerUpdateWeSpot=null;
        }
        // Reset so the loadData call from onResume can start a new request.
        loading=false;
        if (progessDialog!=null) {
            progessDialog.dismiss();
            progessDialog=null;
        }
        
        // Stops the periodic refresh. onResume runs loadData again while WeSpot is active, and the
        // refresh restarts when its result says WeSpot is active.
        handlerLoadDataDelayed.removeCallbacks(runnableLoadDataDelayed);
        
        if (checkLocServiceOnPause) {
            ((MainActivity)getActivity()).checkActiveWeSpots();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the frame animation and any GPS polling, which would otherwise keep reposting
        // after destroy.
        handlerWeSpot.removeCallbacks(runnableWeSpot);
        if (handlerGps!=null) {
            handlerGps.removeCallbacks(runnableGps);
        }

        super.onDestroy();
    }

    /**
     * Clears all markers, redraws the user's own position, then asks for the group's WeSpot; calls
     * made while loading is true are ignored.
     */
    private void loadData() {
        if (!loading) {
            userMarkerMap.clear();
            if (map != null) {
                map.clear();
            }

            if (Globals.getLastUserLocation()!=null) {
                // The own-location point goes through the base createNewPoint and is not recorded
                // in userMarkerMap.
                super.createNewPoint(PointType.userLocationPoint, Globals.getLastUserLocation().getLatitude(), Globals.getLastUserLocation().getLongitude(), true);
            }

            loading = true;
            updateButtons();
            progressBar.setVisibility(View.VISIBLE);
            
            // Reused if still held; syncDone drops it after each reply.
            if (handlerGetWeSpotGroup==null) {
                handlerGetWeSpotGroup = new SyncHandlerGetWeSpotByGroup(getActivity(), this);
            }
            handlerGetWeSpotGroup.setGroupID(group.getGroupID());
            handlerGetWeSpotGroup.start();
        }
    }

    /**
     * Sends the new WeSpot state for the group; true turns it on. A pending update is cancelled
     * and its handler reused, and a modal spinner shows until syncDone or onPause dismisses it.
     * Unlike the other requests it does not set loading.
     */
    void doWeSpot(boolean active) {
        if (handlerUpdateWeSpot!=null) {
            handlerUpdateWeSpot.cancel();
        } else {
            handlerUpdateWeSpot=new SyncHandlerUpdateWeSpot(getActivity(), this);
        }
        progessDialog=Globals.showDialogWithSpinner(getActivity(), R.string.sending);

        handlerUpdateWeSpot.setGroupID(group.getGroupID());
        handlerUpdateWeSpot.setActive(active);
        handlerUpdateWeSpot.start();
    }

    private void doSearch() {
        // Toggles the search field; isShown is also false when a parent view is hidden.
        if (!ivSearch.isShown()) {
            showSearch();
        } else {
            hideSearch();
        }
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

        // An empty query just closes the search field without a request.
        if (etSearch.getText().toString().length() == 0) {
            hideSearch();
        } else {
            if (handlerGoogleMapCity == null) {
                handlerGoogleMapCity = new SyncHandlerGetGoogleMapCity(getActivity(), this);
            }
            // loadData calls are skipped until the city reply arrives and the finally block clears
            // the flag.
            loading = true;
            updateButtons();
            progressBar.setVisibility(View.VISIBLE);

            handlerGoogleMapCity.setCity(etSearch.getText().toString());
            handlerGoogleMapCity.start();
        }
    }

    /**
     * Centers on the last known location; setZoom true forces zoom 12, false keeps the current
     * zoom, and tilt and bearing are always kept.
     */
    private void doGps(boolean setZoom) {
        if (Globals.getLastUserLocation()!=null && map!=null) {
            CameraPosition cpos=map.getCameraPosition();
            CameraPosition pos=new CameraPosition(new LatLng(Globals.getLastUserLocation().getLatitude(), Globals.getLastUserLocation().getLongitude()), setZoom?12:cpos.zoom, cpos.tilt, cpos.bearing);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    /**
     * Search needs a map, GPS needs a map and a known location, and both stay disabled while
     * loading.
     */
    private void updateButtons() {
        if (loading) {
            btnSearch.setEnabled(false);
            btnGps.setEnabled(false);
        } else {
            btnSearch.setEnabled(map!=null);
            btnGps.setEnabled(map!=null && Globals.getLastUserLocation()!=null);
        }
    }

    @Override
    protected MarkerOptions createMarkerOptions(PointType type, double lat, double lon, Object obj) {
        MarkerOptions opt=super.createMarkerOptions(type, lat, lon, obj);
        if (obj!=null) {
            WeSpotUser user=(WeSpotUser)obj;

            opt.title(user.getUserName());
            opt.snippet("");
        }
        return opt;
    }
    
    private void createNewPoint(WeSpotUser user) {
        // Members are drawn as start points with the user passed along; the marker is mapped only
        // when the base returns a point.
        RoutePointEdit rp=super.createNewPoint(PointType.startPoint, user.getLatitude(), user.getLongitude(), true, user);
        if (rp!=null) {
            userMarkerMap.put(rp.getMarker(), user);
        }
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Replies arriving after the fragment is detached are dropped before any view or the
        // activity is touched.
        if (!isAdded()) {
        	return;
        }

        try {
            if (success) {
                // Branches compare by identity with the fields, which the finally block nulls
                // after each reply.
                if (handler == handlerGoogleMapCity) {
                    if (map!=null) {
                        CameraPosition cpos = map.getCameraPosition();
                        // Moves to the found city, keeping the current zoom, tilt and bearing.
                        CameraPosition pos = new CameraPosition(new LatLng(handlerGoogleMapCity.getLatitude(), handlerGoogleMapCity.getLongitude()), cpos.zoom, cpos.tilt, cpos.bearing);
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));

                        etSearch.setText("");
                        hideSearch();
                    }
                } else if (handler == handlerGetWeSpotGroup) {
                    WeSpot wespot=handlerGetWeSpotGroup.getWeSpot();
                    // An active reply draws every member and schedules the next reload; an
                    // inactive one shows the note and cancels any pending reload.
                    if (wespot.getActive()) {
                        lNote.setVisibility(View.GONE);

                        for(WeSpotUser user : wespot.GetWeSpotUsers()) {
                            createNewPoint(user);
                        }
                        handlerLoadDataDelayed.postDelayed(runnableLoadDataDelayed, RELOAD_DATA_DELAY);
                    } else {
                        lNote.setVisibility(View.VISIBLE);
                        handlerLoadDataDelayed.removeCallbacks(runnableLoadDataDelayed);
                    }
                } else if (handler == handlerUpdateWeSpot) {
                    // The group's stored state follows the value sent, so later onResume and
                    // loadData calls act on it.
                    group.setWeSpotActive(handlerUpdateWeSpot.getActive());
                    btnWeSpotOff.setVisibility(handlerUpdateWeSpot.getActive()?View.GONE:View.VISIBLE);
                    btnWeSpotOn.setVisibility(handlerUpdateWeSpot.getActive()?View.VISIBLE:View.GONE);
                    if (handlerUpdateWeSpot.getActive()) {
                        handlerWeSpot.postDelayed(runnableWeSpot, 300);
                    } else {
                        handlerWeSpot.removeCallbacks(runnableWeSpot);
                        ivWeSpot.setImageResource(R.drawable.ico_wespot_inactive);
                    }
                    loadData();
                    // Turning on starts the location service; turning off clears the flag so
                    // onPause does not ask again, and MainActivity checks active WeSpots at once.
                    if (handlerUpdateWeSpot.getActive()) {
                        ((MainActivity) getActivity()).startLocationService();
                    } else {
                        checkLocServiceOnPause = false;
                        ((MainActivity) getActivity()).checkActiveWeSpots();
                    }
                }
            } else {
                // Cancelled requests fail silently; others show the handler's message, or a
                // generic connection error when it has none.
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage()!=null && handler.getErrorMessage().length()>0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }
        } finally {
            // Runs for success, failure and cancellation alike. It clears loading unless the WeSpot
            // update reported, since that request does not set it and may have started a reload.
            // It dismisses any dialog, and drops the handler that reported, so the next request
            // creates a fresh one.
            if (handler != handlerUpdateWeSpot) {
                loading=false;
                updateButtons();
                progressBar.setVisibility(View.GONE);
            }

            if (progessDialog!=null) {
                progessDialog.dismiss();
                progessDialog=null;
            }

            if (handler == handlerGoogleMapCity) {
                handlerGoogleMapCity = null;
            } else if (handler == handlerGetWeSpotGroup) {
                handlerGetWeSpotGroup=null;
            } else if (handler == handlerUpdateWeSpot) {
                handlerUpdateWeSpot=null;
            }
        }
    }

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker click handling, which centers on the
		// marker and opens its info window.
		return false;
	}
}
