/*
 * Runs as a sticky background service that tracks the device position, stores each accepted
 * location in Globals and hands it to SyncHandlerWeSpotLoc. It prefers GPS, falls back to network,
 * and runs two handler timers: a 30-second provider recheck while GPS is not in use, and a
 * 15-second check that switches to network when GPS yields nothing. Readings with accuracy of 100
 * m or worse are ignored. The static isStarted flag guards start and stop and lets other code ask
 * whether tracking runs.
 */
package com.ixtevo.weride;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerWeSpotLoc;

public class LocationService extends Service implements SyncHandlerDelegate, LocationListener
{
	@Override
	public void syncDone( boolean isOK, SyncHandler handler )
	{

	}
	
	private static final int MIN_TIME_SECONDS = 10;
	private static final int MIN_DISTANCE_METERS = 100;
	private static final int MIN_ACCURACY_METERS = 100;
	
	private static final int SECONDS_CHECK_LOCATION = 15;
	private static final int SECONDS_CHECK_PROVIDER = 30;
	
	/**
	 * Because this flag is static, it outlives any single instance; onCreate sets it and onDestroy
	 * clears it.
	 */
	private static boolean isStarted = false;
	
	/**
	 * Null means no reading more accurate than 100 m has been accepted since the provider last
	 * changed; checkLocation relies on this.
	 */
	private Location lastLocation = null;
	
	private Handler handlerCheckProvider = new Handler();
	private Runnable runnableProvider = new Runnable()
	{
		public void run()
		{
			checkProvider();
		}
	};
	
	private Handler handlerCheckLocation = new Handler();
	private Runnable runnableLocation = new Runnable()
	{
		public void run()
		{
			checkLocation();
		}
	};

	public static boolean isStarted()
	{
		return isStarted;
	}
	
	private LocationManager locationManager = null;
	private String locationProvider = null;
	private SyncHandlerWeSpotLoc handler = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		startListener();
	}
	
	@Override
	public void onDestroy()
	{
		stopListener();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// START_STICKY asks the system to recreate the service after it is killed; the start
		// intent itself is ignored.
		return START_STICKY;
	}
	
	private void startListener()
	{
		if ( !isStarted )
		{
			isStarted = true;
			locationManager = ( LocationManager)getSystemService( LOCATION_SERVICE );
			// An empty name matches no provider, so the first checkProvider call registers one
			// whenever GPS or network is enabled.
			locationProvider = "";
			checkProvider();
		}
	}
	
	private void checkProvider()
	{
		if ( isStarted && ( locationManager != null ) )
		{
			// Once GPS is in use no recheck is posted, so polling stops; it resumes only through
			// checkLocation or onProviderDisabled.
			if ( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
			{
				if ( !locationProvider.equals( LocationManager.GPS_PROVIDER ) )
				{
					removeProvider();	
					addProvider( LocationManager.GPS_PROVIDER );
				}
			}
			else if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
			{
				if ( !locationProvider.equals( LocationManager.NETWORK_PROVIDER ) )
				{
					removeProvider();
					addProvider( LocationManager.NETWORK_PROVIDER );
				}
				
				// While on network, rechecks every 30 s so the service moves to GPS once GPS is
				// enabled.
				handlerCheckProvider.postDelayed( runnableProvider, SECONDS_CHECK_PROVIDER * 1000 );
			}
			else
			{
				handlerCheckProvider.postDelayed( runnableProvider, SECONDS_CHECK_PROVIDER * 1000 );
			}
		}
	}
	
	private void checkLocation()
	{
		// Runs 15 s after GPS was chosen; if no accurate reading arrived and network is enabled,
		// it switches to network. The recheck 30 s later moves back to GPS if GPS is still
		// enabled, so without a reading the service alternates between the two providers.
		if ( ( lastLocation == null ) && ( locationProvider.equals( LocationManager.GPS_PROVIDER ) ) )
		{
			if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
			{
				System.out.println( "Location not found after 15 seconds" );
				removeProvider();
				addProvider( LocationManager.NETWORK_PROVIDER );
				handlerCheckProvider.postDelayed( runnableProvider, SECONDS_CHECK_PROVIDER * 1000 );
			}
		}
	}
	
	@SuppressWarnings( "ResourceType" )
	private void addProvider( String providerName )
	{
		if ( isStarted && ( locationManager != null ) && ( providerName != null ) )
		{
			System.out.println( "Provider changed to " + providerName );
			locationProvider = providerName;
			// Cancels a pending check left from an earlier provider so only one such timer runs.
			handlerCheckLocation.removeCallbacks( runnableLocation );
			// Updates arrive at most every 10 s and after 100 m of movement.
			locationManager.requestLocationUpdates( providerName, MIN_TIME_SECONDS * 1000, MIN_DISTANCE_METERS, LocationService.this );
			
			lastLocation = locationManager.getLastKnownLocation( locationProvider );
			
			// A cached reading is used at once only if it is more accurate than 100 m; for
			// example, 40 m is accepted and 150 m is discarded.
			if ( ( lastLocation != null ) && ( lastLocation.getAccuracy() < MIN_ACCURACY_METERS ) )
			{
				updateLocation( lastLocation );
			}
			else
			{
				lastLocation = null;
				
				if ( !providerName.equals( LocationManager.NETWORK_PROVIDER ) )
				{
					// Is GPS provider, wait for location fix
					handlerCheckLocation.postDelayed( runnableLocation, SECONDS_CHECK_LOCATION * 1000 );
				}
			}
		}
	}
	
	private void removeProvider()
	{
		if ( locationManager != null )
		{
			locationManager.removeUpdates( LocationService.this );
		}
	}
	
	private void stopListener()
	{
		if ( isStarted )
		{
			isStarted = false;
			handlerCheckProvider.removeCallbacks( runnableProvider );
			handlerCheckLocation.removeCallbacks( runnableLocation );
			removeProvider();
			locationManager = null;
		}
	}
	
	private void updateLocation( Location location )
	{
		Globals.setLastUserLocation( location );
		
		lastLocation = location;
		
		if ( handler == null )
		{
			handler = new SyncHandlerWeSpotLoc( LocationService.this, LocationService.this );
		}
		else
		{
			// The single handler is reused: cancel() is called on it before the new coordinates
			// are set and it is started again.
			handler.cancel();
		}
		
		handler.setLatitude( location.getLatitude() );
		handler.setLongitude( location.getLongitude() );
		handler.start();
		
		System.out.println( "Update location" );
	}
	
	private final IBinder mBinder = new LocalBinder();
	@Override
	public IBinder onBind( Intent intent )
	{
		return mBinder;
	}
	
	private class LocalBinder extends Binder
	{
		LocationService getService()
		{
			return LocationService.this;
		}
	}

	@Override
	public void onLocationChanged( Location location )
	{
		if ( location != null )
		{
			System.out.println( "onLocationChanged: " + location.getLatitude() + ","+ location.getLongitude() );
			
			if ( location.getAccuracy() < MIN_ACCURACY_METERS )
			{
				updateLocation( location );
			}
		}
	}
	@Override
	public void onProviderDisabled( String provider )
	{
		System.out.println( "Provider disabled: " + provider );
		
		// Only losing the provider in use matters; clearing the name and the pending recheck
		// before checkProvider prevents two recheck timers.
		if ( provider.equals( locationProvider ) )
		{
			removeProvider();
			locationProvider = "";
			handlerCheckProvider.removeCallbacks( runnableProvider );
			checkProvider();
		}
	}
	@Override
	public void onProviderEnabled( String provider )
	{
		System.out.println( "Provider enabled: " + provider );
	}
	@Override
	public void onStatusChanged( String provider, int status, Bundle extras )
	{
		System.out.println( "Provider " + provider + " new status: " + status );
	}
}
