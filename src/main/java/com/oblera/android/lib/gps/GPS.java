/*
 * Registers one listener for both GPS and network location updates, at most once per minute and
 * after 50 m of movement. open and close are idempotent, keyed on whether lm is null.
 */
package com.oblera.android.lib.gps;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

public class GPS
{
	public final int GPS_MIN_MINUTES = 1;
	public final int GPS_MIN_METERS = 50;
	
	private Context _ctx = null;
	private LocationListener _listener = null;
	private LocationManager lm = null;
	
	public GPS(	Context ctx, LocationListener listener )
	{
		_ctx = ctx;
		_listener = listener;
	}

	public void setListener( LocationListener _listener )
	{
		// Swapping the listener unregisters the old one first and re-opens only if updates were
		// active, so a closed instance stays closed.
		boolean wasOpen = ( lm != null );
		close();
		this._listener = _listener;
		if ( wasOpen )
			open();
	}
	
	public LocationListener getListener()
	{
		return _listener;
	}
	
	protected void finalize()
		throws Throwable
	{
		close();
	}
	
	public void open()
	{
		// Without a listener, open does nothing and leaves lm null, so a later call can register.
		if ( lm == null && _listener != null )
		{
			lm = (LocationManager)_ctx.getSystemService( Context.LOCATION_SERVICE );
			if ( lm != null )
			{
				lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, GPS_MIN_MINUTES * 60000, GPS_MIN_METERS, _listener );
				lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, GPS_MIN_MINUTES * 60000, GPS_MIN_METERS, _listener );
			}
		}
	}
	
	public void close()
	{
		if ( lm != null )
		{
			lm.removeUpdates( _listener );
			lm = null;
		}
	}
}
