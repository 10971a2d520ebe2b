/*
 * Exports a route as a KML file with a single placemark and one ground-clamped line through the
 * given points. The file is written under external storage in exported/kml, and the method returns
 * it, or null if writing failed.
 */
package com.ixtevo.weride;

import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.obj.RoutePoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class KML
{
	private final static String TAG = "GPXUtils";

	public static File writeRoutePointsToFile( final String routeTitle, final ArrayList<RoutePoint> routePoints )
	{
		final String  exportDir = Environment.getExternalStorageDirectory().toString();
		
		final File exportedDir = new File( exportDir + "/exported/kml/" );
		
		if ( !exportedDir.exists() )
		{
			exportedDir.mkdirs();
		}

		// Only spaces are replaced: a title " Coast Ride " becomes "Coast_Ride.kml", and two
		// routes with the same title map to the same file, which the non-append writer overwrites.
		String fileName = routeTitle.trim().replace( " ", "_" ) + ".kml";
		
		File file = new File( exportedDir, fileName );
		
		String kmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Placemark>";
		// htmlEncode escapes characters such as & and < so the title cannot break the XML.
		String pathName = "<name>" + TextUtils.htmlEncode( routeTitle ) + "</name>\n";
		String polyLine = "<LineString><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode><coordinates>";
		
		for( RoutePoint routePoint : routePoints )
		{
			Location location = routePoint.getLocation();
			
			// KML expects longitude before latitude, one pair per line, for example "-3.7,40.4";
			// an empty list leaves the coordinates element empty.
			polyLine += location.getLongitude() + ",";
			polyLine += location.getLatitude() + "\n";
		}
		
		String endKMLFile = "</coordinates></LineString></Placemark></kml>";
		
		try ( FileWriter fileWriter = new FileWriter( file, false ) )
		{
			
			fileWriter.append( kmlHeader );
			fileWriter.append( pathName );
			fileWriter.append( polyLine );
			fileWriter.append( endKMLFile );
			fileWriter.flush();
			fileWriter.close();
			
			WRLog.i( TAG, "Saved " + routePoints.size() + " points into KML." );
		}
		catch ( IOException e )
		{
			WRLog.e( TAG, "Error Writting Path" + e.getMessage() );
			file = null;
		}
		
		return file;
	}
}
