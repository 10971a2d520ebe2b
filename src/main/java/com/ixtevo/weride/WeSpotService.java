/*
 * A started, unbound background service that follows the device's coarse location and hands each
 * fix to a SyncHandlerUpdatePos. onCreate picks the provider and builds the handler.
 * onStartCommand subscribes to updates and, on the first start, sends the last known fix at once.
 * Each later fix that arrives in onLocationChanged is stored and sent the same way through doGps.
 * onDestroy cancels the handler and unsubscribes, so nothing is sent after the service stops.
 */
package com.ixtevo.weride;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerUpdatePos;

public class WeSpotService extends Service implements SyncHandlerDelegate, LocationListener {

    private SyncHandlerUpdatePos handlerUpdatePos = null;
    private LocationManager locationManager = null;
    private String locationProvider = null;
    private Location userLocation = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_COARSE);
        // Only enabled providers are considered. If none matches the coarse criteria, the network
        // provider is used, even if it is off.
        locationProvider = locationManager.getBestProvider(crit, true);
        if (locationProvider == null) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }


        // The service is passed for both constructor arguments. As the SyncHandlerDelegate it
        // receives syncDone, which ignores the outcome.
        handlerUpdatePos = new SyncHandlerUpdatePos(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerUpdatePos != null) {
            handlerUpdatePos.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationManager != null && locationProvider != null && locationManager.isProviderEnabled(locationProvider)) {
            // Updates arrive no more often than every 10000 ms and only after a move of at least
            // 10 m. If the provider is disabled, nothing is requested and the service stays idle.
            locationManager.requestLocationUpdates(locationProvider, 10000, 10, this);
            if (userLocation == null) {
                userLocation = locationManager.getLastKnownLocation(locationProvider);
                if (userLocation != null) {
                    doGps();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requires userLocation to be set and onCreate to have run. Coordinates go out as decimal
     * strings, such as "41.3851".
     */
    private void doGps() {
        handlerUpdatePos.setLatitude(String.valueOf(userLocation.getLatitude()));
        handlerUpdatePos.setLongitude(String.valueOf(userLocation.getLongitude()));
        handlerUpdatePos.start();
    }


    @Override
    public void syncDone(boolean success, SyncHandler handler) {

    }


    @Override
    public void onLocationChanged(Location location) {
        System.out.println("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
        // Each new fix replaces the stored one and is sent right away; there is no throttling
        // beyond the request limits.
        userLocation = location;
        doGps();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


}
