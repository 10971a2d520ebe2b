/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), not the real SDK: draws
 * nothing. It keeps the markers, polylines and camera it is given, works out its visible region in Web
 * Mercator from the camera and its view size, feeds its my-location layer from Android's LocationManager
 * (GPS_PROVIDER) and calls the listeners the code sets when those events happen. Camera-change and
 * map-loaded callbacks are posted on the main looper, as the end of an animation or of the first render
 * would be. Taps come only through the perform* test hooks at the end, which the real SDK does not have.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	private final Context context;
	private final View view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;

	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private LocationListener myLocationSource;

	/** Made by SupportMapFragment for its view. */
	GoogleMap(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		double[] size = visibleSizeDp(0);
		double world = 256.0 * Math.pow(2.0, camera.zoom);
		double halfSpanLng = size[0] / 2.0 / world * 360.0;
		double west = camera.target.longitude - halfSpanLng;
		double east = camera.target.longitude + halfSpanLng;
		if (halfSpanLng >= 180.0) {
			west = -180.0;
			east = 179.999999;
		}
		double y = latToY(camera.target.latitude);
		double north = yToLat(y - size[1] / 2.0 / world);
		double south = yToLat(y + size[1] / 2.0 / world);
		return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/** The camera is at its new place at once; the listener and the callback hear of it once posted. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		camera = update.position != null ? update.position : fit(update.bounds, update.padding);
		final CameraPosition moved = camera;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	/** Turns the my-location layer on or off; its fixes come from LocationManager.GPS_PROVIDER. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (enabled && myLocationSource == null) {
			myLocationSource = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (myLocationChangeListener != null) {
						myLocationChangeListener.onMyLocationChange(location);
					}
				}
			};
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, myLocationSource, Looper.getMainLooper());
		} else if (!enabled && myLocationSource != null) {
			locationManager.removeUpdates(myLocationSource);
			myLocationSource = null;
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** Nothing has to render, so the map counts as loaded: the callback runs once, posted. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mapLoadedCallback == callback) {
						mapLoadedCallback = null;
						callback.onMapLoaded();
					}
				}
			});
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	// --- Test hooks (not in the real SDK): what the map holds, and the taps a user would make. ---

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public void performMapClick(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/**
	 * A tap on a shown marker. Unless the marker-click listener consumes it, the map does what the real
	 * one does by default: it centres the camera on the marker and opens its info window, which is
	 * returned (from the InfoWindowAdapter; null stands for the default window).
	 */
	public View performMarkerClick(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible()) {
			return null;
		}
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return null;
		}
		animateCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
		if (infoWindowAdapter == null) {
			return null;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}

	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	// --- Web Mercator, in units of the world's width (0..1). ---

	private CameraPosition fit(LatLngBounds bounds, int paddingPx) {
		double x1 = (bounds.southwest.longitude + 180.0) / 360.0;
		double x2 = (bounds.northeast.longitude + 180.0) / 360.0;
		if (x2 < x1) {
			x2 += 1.0;
		}
		double y1 = latToY(bounds.northeast.latitude);
		double y2 = latToY(bounds.southwest.latitude);
		double[] size = visibleSizeDp(2 * paddingPx);
		double zoomX = Math.log(size[0] / (256.0 * Math.max(x2 - x1, 1e-12))) / Math.log(2.0);
		double zoomY = Math.log(size[1] / (256.0 * Math.max(y2 - y1, 1e-12))) / Math.log(2.0);
		float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
		LatLng target = new LatLng(yToLat((y1 + y2) / 2.0), (x1 + x2) / 2.0 * 360.0 - 180.0);
		return new CameraPosition(target, zoom, 0, 0);
	}

	/** The view's size less the map padding and extraPx, in dp; the screen's size until the view is laid out. */
	private double[] visibleSizeDp(int extraPx) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
		int width = laidOut ? view.getWidth() : metrics.widthPixels;
		int height = laidOut ? view.getHeight() : metrics.heightPixels;
		return new double[] {
				Math.max(1, width - paddingLeft - paddingRight - extraPx) / metrics.density,
				Math.max(1, height - paddingTop - paddingBottom - extraPx) / metrics.density };
	}

	private static double latToY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double yToLat(double y) {
		double clamped = Math.max(0.0, Math.min(1.0, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
	}
}
