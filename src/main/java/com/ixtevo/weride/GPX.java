package com.ixtevo.weride;

import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.obj.RoutePoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GPX
{
	private final static String TAG = "GPXUtils";

	/**
	 * Writes the route as a GPX 1.1 track (one trk, one trkseg, a trkpt a point, in order) under
	 * external storage in /exported/gpx/, overwriting any file with the same name. A point gets a
	 * time element only when it has a timestamp. Returns null if writing fails.
	 */
	public static File writeRoutePointsToFile( final String routeTitle, final ArrayList<RoutePoint> routePoints )
	{
		final String  exportDir = Environment.getExternalStorageDirectory().toString();
		
		final File exportedDir = new File( exportDir + "/exported/gpx/" );
		
		if ( !exportedDir.exists() )
		{
			exportedDir.mkdirs();
		}

		// Same naming as KML: " Coast Ride " gives "Coast_Ride.gpx".
		String fileName = routeTitle.trim().replace( " ", "_" ) + ".gpx";
		
		File file = new File( exportedDir, fileName );
		
		// GPX times are UTC in ISO 8601.
		SimpleDateFormat timeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
		timeFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		
		String name = "<name>" + TextUtils.htmlEncode( routeTitle ) + "</name>\n";
		
		StringBuilder gpx = new StringBuilder();
		gpx.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		gpx.append( "<gpx version=\"1.1\" creator=\"" ).append( GPX.class.getName() ).append( "\" xmlns=\"http://www.topografix.com/GPX/1/1\"" );
		gpx.append( " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" );
		gpx.append( "<metadata>" ).append( name ).append( "</metadata>\n" );
		gpx.append( "<trk>" ).append( name ).append( "<trkseg>\n" );
		
		for( RoutePoint routePoint : routePoints )
		{
			Location location = routePoint.getLocation();
			
			// Plain decimals: the schema's xsd:decimal allows no exponent such as 1.0E-4.
			gpx.append( "<trkpt lat=\"" ).append( BigDecimal.valueOf( location.getLatitude() ).toPlainString() );
			gpx.append( "\" lon=\"" ).append( BigDecimal.valueOf( location.getLongitude() ).toPlainString() ).append( "\">" );
			if ( location.getTime() > 0 )
			{
				gpx.append( "<time>" ).append( timeFormat.format( new Date( location.getTime() ) ) ).append( "</time>" );
			}
			gpx.append( "</trkpt>\n" );
		}
		
		gpx.append( "</trkseg></trk>\n</gpx>\n" );
		
		try
		{
			Writer fileWriter = new OutputStreamWriter( new FileOutputStream( file, false ), "UTF-8" );
			
			try
			{
				fileWriter.append( gpx );
				fileWriter.flush();
			}
			finally
			{
				fileWriter.close();
			}
			
			WRLog.i( TAG, "Saved " + routePoints.size() + " points into GPX." );
		}
		catch ( IOException e )
		{
			WRLog.e( TAG, "Error writing GPX: " + e.getMessage() );
			file = null;
		}
		
		return file;
	}
}
