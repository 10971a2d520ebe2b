/*
 * Shows one group on a map, with a marker at the group's own coordinates plus one marker for each
 * of its points of interest. Every marker is mapped back to that single group, so the info window
 * and a tap on it can find the group. The createMarkerOptions overrides give the markers the group
 * name as title, the city or point title as snippet, and the group's category icon. Tapping an
 * info window opens the group's details fragment. setGroup must be called before the view is
 * created, because onViewCreated reads the group at once.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupPoint;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.RoutePointEdit;

import java.util.HashMap;

public class GroupInfoMapsFragment extends RouteMapBaseFragment implements
		LocationListener,
		GoogleMap.OnMarkerClickListener {

    /**
     * Static, so the view stored through setInflatedView is shared by every instance of this
     * class, not held per fragment.
     */
    private static View view = null;
    /**
     * Each key is a marker created in onViewCreated, and each value is the same group, so
     * point-of-interest markers also resolve to the group.
     */
    private HashMap<Marker, Group> groupMarkerMap = new HashMap<Marker, Group>();
    private Group group = null;

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_info_map, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	// Clearing first drops markers from an earlier view creation, so stale markers no longer
    	// open details.
    	groupMarkerMap.clear();
        // Marker at the group's own location. If no point is returned, nothing is mapped for it,
        // and the loop below still runs.
        RoutePointEdit rp = super.createNewPoint(PointType.startPoint, group.getLatitude(), group.getLongitude(), true, group);
        if (rp != null) {
            groupMarkerMap.put(rp.getMarker(), group);
        }
        for (int i = 0; i < group.getPois().size(); i++) {
            GroupPoint gp = group.getPois().get(i);

            // The overload with the extra GroupPoint argument reaches the second
            // createMarkerOptions, which uses the point's title as the snippet.
            rp = super.createNewPoint(PointType.startPoint, gp.getLatitude(), gp.getLongitude(), true, group, gp);
            groupMarkerMap.put(rp.getMarker(), group);
        }

    	// Listeners and the adapter are attached only when the base class has a map; otherwise the
    	// markers get no info-window behaviour from here.
    	if (map != null) {
        	map.setOnMarkerClickListener(this);
        	map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
				@Override
				public void onInfoWindowClick(Marker marker) {
                	// Markers missing from groupMarkerMap return null, so tapping their info
                	// window does nothing.
                	Group group = groupMarkerMap.get(marker);
                	if (group != null) {
                    	GroupDetailsFragment frDetails = new GroupDetailsFragment();
                    	frDetails.setGroup(group);
                    	WRUtils.FragmentTransition((BaseActivity)GroupInfoMapsFragment.this.getActivity(), R.id.container, frDetails, "fragment-group-details", true);
                	}
				}
        	});
        	// contents and tvUserLoc are built once when the adapter is created and reused for
        	// every marker, so each call overwrites their text and image.
        	map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){
            	@SuppressLint("InflateParams")
				private final View contents = getActivity().getLayoutInflater().inflate(R.layout.map_marker_group, null);
				private final TextView tvUserLoc = new TextView(getActivity());

				@Override
				public View getInfoWindow(Marker marker) {
					// A null result here makes Google Maps keep its default window frame and ask
					// getInfoContents for the inner view.
					return null;
				}
				@Override
				public View getInfoContents(Marker marker) {
                	Group gr = groupMarkerMap.get(marker);
                	// A marker this fragment did not register gets only a black generic location
                	// label.
                	if (gr == null) {
                    	tvUserLoc.setText(R.string.location);
                    	tvUserLoc.setTextColor(getResources().getColor(R.color.black));
                    	return tvUserLoc;
                	} else {
	                    TextView tvName = (TextView)contents.findViewById(R.id.tvName);
	                    tvName.setText(gr.getGroupName());
	                    TextView tvLocation = (TextView)contents.findViewById(R.id.tvLocation);
	                    tvLocation.setText(gr.getCity());

	                    ImageView ivFoto = (ImageView)contents.findViewById(R.id.ivFoto);
	                    ivFoto.setImageResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID()));

	                    return contents;
                	}
				}
        	});
    	}

    }


    /**
     * Location updates are received but ignored; these empty methods exist only to satisfy
     * LocationListener.
     */
    @Override
    public void onLocationChanged(Location location) { }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }


	@Override
    protected MarkerOptions createMarkerOptions(PointType type, double lat, double lon, Object item) {
    	MarkerOptions opt = super.createMarkerOptions(type, lat, lon, item);

    	// A null item leaves the base options unchanged. A non-null item must be a Group, or the
    	// cast throws.
    	if (item != null) {
        	Group gr = (Group)item;
        	opt.title(gr.getGroupName());
        	opt.snippet(gr.getCity());

	    	opt.icon(BitmapDescriptorFactory.fromResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID())));
    	}

    	return opt;
	}

	@Override
    protected MarkerOptions createMarkerOptions(PointType type, double lat, double lon, Object item, Object point) {
    	MarkerOptions opt = super.createMarkerOptions(type, lat, lon, item, point);

    	if (item != null) {
        	Group gr = (Group)item;
        	opt.title(gr.getGroupName());
        	// point must be a GroupPoint, or the cast throws.
        	GroupPoint gp = (GroupPoint) point;
        	opt.snippet(gp.getTitle());

	    	opt.icon(BitmapDescriptorFactory.fromResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID())));
    	}

    	return opt;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_groups_map;
	}


	@Override
	protected View getInflatedView() {
		return GroupInfoMapsFragment.view;
	}

	@Override
	protected void setInflatedView(View view) {
		GroupInfoMapsFragment.view = view;
	}

	/**
	 * Returning false keeps the map's default marker-click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

}
