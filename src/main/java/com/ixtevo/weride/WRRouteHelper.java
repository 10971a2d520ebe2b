/*
 * Builds Google Maps markers and polylines for route points, and prepares route data for storage
 * and export. Each point type maps to a title string, an icon and an anchor; createMarkerOptions
 * combines them and createNewPoint places the result on the map. paintRouteInMapWithColor draws a
 * whole route this way and can then fit the camera to it. getRoutePointsFilteredByAccuracy thins
 * recorded points, routeToJsonFile and getTestRoute write and read points as JSON, and exportRoute
 * writes a GPX or KML file and mails it. The waypoint counter is the only field that changes
 * between calls; it numbers waypoint icons in creation order.
 */
package com.ixtevo.weride;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.oblera.android.lib.AndroidUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.RoutePoint;
import com.ixtevo.weride.obj.RoutePointEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WRRouteHelper 
{
	private static final String TAG = "WRRouteHelper";
	/**
	 * May be null: createNewPoint then skips the marker, but painting and centering call it
	 * directly, so they need a map.
	 */
	private GoogleMap map;
	private Activity ctx;
	
	/**
	 * Next number drawn on a waypoint icon. It starts at 1, rises with each waypoint icon built
	 * and is never reset, so a second route drawn with the same helper continues the numbering.
	 */
	private int wayPointsNum = 1;

	/**
	 * Formats that exportRoute can write.
	 */
	public enum ExportType
	{
		GPX,
		KML
	}
	
	//Filtered route parameters
	private static final float FILTERED_ROUTE_MIN_ACCURACY = 30.0f;
	private static final float FILTERED_ROUTE_MIN_DISTANCE = 20.0f;
	/**
	 * A bearing change above this keeps a point on its own in the accuracy filter.
	 */
	private static final float FILTERED_ROUTE_MIN_BEARING_CHANGE = 10.0f;
	/**
	 * A point further than this from the last kept point is kept whatever its bearing.
	 */
	private static final float FILTERED_ROUTE_MAX_DISTANCE = 1000.0f;
	
	public WRRouteHelper(Activity context, GoogleMap m)
	{
		this.ctx = context;
		this.map = m;
	}
	
	
	public MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude)
	{
		return createMarkerOptions(type, latitude, longitude, null);
	}
	
	public MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude, Object opts)
	{
		// Title, icon and anchor all come from the type, so markers of one type look alike apart
		// from waypoint numbers.
		return new MarkerOptions()
									.draggable(false)
									.position(new LatLng(latitude, longitude))
									.title(getPointTitle(type))
									.icon(getPointIcon(type))
									.anchor(getPointAnchorU(type), getPointAnchorV(type));
	}
	
	public MarkerOptions createMarkerOptions(PointType type, double latitude, double longitude, Object opts, Object opts2)
	{
		return new MarkerOptions()
									.draggable(false)
									.position(new LatLng(latitude, longitude))
									.title(getPointTitle(type))
									.icon(getPointIcon(type))
									.anchor(getPointAnchorU(type), getPointAnchorV(type));
	}
	
	/**
	 * Horizontal anchor as a fraction of icon width; for example 0.25 for a start point puts the
	 * map position a quarter of the way in from the left edge. Types without a case, such as
	 * nonePoint, get 0.
	 */
	public float getPointAnchorU(PointType type)
	{
		float u = 0.0f;		
		switch (type) 
		{
			case startPoint:
				u = 0.25f;
		        break;

	        case wayPoint:
	        	u = 0.34f;
	            break;
	          	    
	        case breakPoint:
	            u = 0.375f;
	            break;
	                
	        case finishPoint:
	            u = 0.12f;
	            break;
	            
	        case userLocationPoint:
	        	u = 0.25f;
	        	break;
	        	
	        default:
	            break;
		}
		return u;
	}
	
	/**
	 * Vertical anchor as a fraction of icon height from the top; 0.94 puts the map position close
	 * to the bottom edge. Types without a case get 0.
	 */
	public float getPointAnchorV(PointType type)
	{
		float v = 0.0f;		
		switch (type) 
		{
			case startPoint:
				v = 0.94f;
		        break;

	        case wayPoint:
	        	v = 0.94f;
	            break;
	          	    
	        case breakPoint:
	            v = 0.93f;
	            break;
	                
	        case finishPoint:
	            v = 0.92f;
	            break;
	            
	        case userLocationPoint:
	        	v = 0.94f;
	        	break;
	        	
	        default:
	            break;
		}
		return v;
	}
	
	/**
	 * Types without a case get an empty title.
	 */
	public String getPointTitle(PointType type)
	{
		String title = "";
		
		switch (type) 
		{
			case startPoint:
		        title = ctx.getString(R.string.createRouteStartButtonTitle);
		        break;
	        case wayPoint:
	            title = ctx.getString(R.string.createRouteWayPointButtonTitle);
	            break;  	    
	        case breakPoint:
	            title = ctx.getString(R.string.createRouteBreakPointButtonTitle);
	            break;	                
	        case finishPoint:
	            title = ctx.getString(R.string.createRouteFinishButtonTitle);
	            break;	            
	        case userLocationPoint:
	        	title = ctx.getString(R.string.location);
	        	break;	        	
	        default:
	            break;
		}
		return title;
	}
	

	/**
	 * Waypoints get a pin with their number drawn on it at call time. Other types use fixed
	 * drawables, and unlisted types fall back to the plain waypoint pin.
	 */
	public BitmapDescriptor getPointIcon(PointType type)
	{
		BitmapDescriptor ico = null;
		
		switch (type) 
		{
			case startPoint:
		        ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_start_ruta);
		        break;
	        case wayPoint:
	        	try
				{
					// The counter is advanced while the format arguments are built, before drawing
					// starts, so a failed draw still uses up a number.
					Bitmap mapElement = AndroidUtils.drawTextToBitmap(ctx, R.drawable.ico_pin_way_ruta, String.format("%d", wayPointsNum++), Color.WHITE, 11, Paint.Align.LEFT, 8, 14);
					ico = BitmapDescriptorFactory.fromBitmap(mapElement);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					// If drawing fails, the waypoint still gets the plain waypoint pin without its
					// number.
					ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_ruta);
				}	        	
	            break;
	          	    
	        case breakPoint:
	            ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_break);
	            break;
	                
	        case finishPoint:
	            ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_finish);
	            break;
	            
	        case userLocationPoint:
	        	ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_user_location);
	        	break;	        	

	        default:
	        	ico = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin_way_ruta);
	            break;
		}
		return ico;
	}
	
	public RoutePointEdit createNewPoint(PointType type, double latitude, double longitude, boolean addToMap)
	{
		return createNewPoint(type, latitude, longitude, addToMap, null);
	}
	
	/**
	 * Always returns a point with position and type set. A marker is attached only when addToMap
	 * is true, the map exists and addMarker returned one, so callers must allow for a point
	 * without a marker.
	 */
	public RoutePointEdit createNewPoint(PointType type, double latitude, double longitude, boolean addToMap, Object opts)
	{
		RoutePointEdit p = new RoutePointEdit();
		p.setLatitude(latitude);
		p.setLongitude(longitude);
		p.setType(type);
		
		if (addToMap && map != null)
		{
			Marker marker = map.addMarker(createMarkerOptions(type, latitude, longitude, opts));
			
			if (marker != null)
			{
				p.setMarker(marker);
			}
		}
		
		return p;
	}
	
	public RoutePointEdit createNewPoint(PointType type, double latitude, double longitude, boolean addToMap, Object opts, Object opts2)
	{
		RoutePointEdit p = new RoutePointEdit();
		p.setLatitude(latitude);
		p.setLongitude(longitude);
		p.setType(type);
		
		if (addToMap && map != null)
		{
			Marker marker = map.addMarker(createMarkerOptions(type, latitude, longitude, opts, opts2));
			
			if (marker != null)
			{
				p.setMarker(marker);
			}
		}
		
		return p;
	}
	
	public Polyline paintRouteInMapWithColor(ArrayList<RoutePoint> pointsArray, int routeColor, float zIndex)
	{
		return paintRouteInMapWithColor(pointsArray, routeColor, zIndex, false);
	}
	
	/**
	 * Adds every point to one polyline 5 px wide in the given colour and z-index. A marker is
	 * placed for each start, way, break or finish point; points of other types only shape the
	 * line. Waypoint markers take numbers from wayPointsNum in list order.
	 */
	public Polyline paintRouteInMapWithColor(ArrayList<RoutePoint> pointsArray, int routeColor, float zIndex, boolean centerIn)
	{
		Polyline navigatedRoutePolyLine = null;
		
		PolylineOptions tempPolylineOptions = new PolylineOptions()
																.width(5)
																.color(routeColor)
																.zIndex(zIndex);
		
		for (RoutePoint position : pointsArray)
		{
			tempPolylineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
			
			switch (position.getType()) 
			{
				case startPoint:
				case wayPoint: 
				case breakPoint:
				case finishPoint:
					if (tempPolylineOptions != null)
					{
						tempPolylineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
					}
					
					// Markers go through createNewPoint, so a waypoint here uses up the next
					// waypoint number.
					createNewPoint(position.getType(), position.getLatitude(), position.getLongitude(), true);
					break;
				default:
					if (tempPolylineOptions != null)
					{
						tempPolylineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
					}
					break;
			}
		}
		
		navigatedRoutePolyLine = map.addPolyline(tempPolylineOptions);
		
		// Centering is deferred until the map reports it has loaded.
		if (centerIn) { centerPolylineInMap(navigatedRoutePolyLine); }
		
		return navigatedRoutePolyLine;
	}
	
	/**
	 * Registers a map-loaded callback that animates the camera to the line's bounds with 40 px
	 * padding, then unregisters itself so later loads don't move the camera again. It replaces any
	 * loaded callback set before.
	 */
	public void centerPolylineInMap(final Polyline mNavigatedRoutePolyLine)
	{
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() 
        {
            @Override
            public void onMapLoaded() 
            {
            	map.animateCamera(CameraUpdateFactory.newLatLngBounds(getPolyLineBounds(mNavigatedRoutePolyLine), 40));
            	map.setOnMapLoadedCallback(null);
            }
        });
	}
	
    private LatLngBounds getPolyLineBounds(Polyline polyLine) 
    {
    	// Each polyline vertex is added to the builder, so the result is the smallest box that
    	// holds them all.
    	LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
    	List<LatLng> points = polyLine.getPoints();
    	
    	for (LatLng point : points) 
    	{
    		boundsBuilder.include(new LatLng(point.latitude, point.longitude));
        }
        
        return boundsBuilder.build();
    }	
    
    /**
     * Keeps only points with accuracy at most 30. The first such point is always kept; after that,
     * a point is kept only when the heading turns or the gap from the last kept point is large.
     * Each candidate is compared with the last kept point and with the next raw point, whatever
     * that point's accuracy. Empty input gives an empty list.
     */
    public ArrayList<RoutePoint> getRoutePointsFilteredByAccuracy(ArrayList<RoutePoint> routePoints)
    {
    	ArrayList<RoutePoint> filteredRoutePointsArray = new ArrayList<RoutePoint>();
    	
    	// index is the position in the raw list, used to find the next point; resultsIndex is the
    	// position of the last kept point, and -1 while nothing is kept.
    	int index = 0, resultsIndex = -1;
    	
        for(RoutePoint currentRoutePoint : routePoints)
        {
        	//Filter by accuracy first
        	if (currentRoutePoint.getAccuracy() <= FILTERED_ROUTE_MIN_ACCURACY)
        	{
        		//This means that the points are under our required min accuracy
        		
        		//Is the first point?
        		if (resultsIndex < 0)
        		{
        			//It is the first point on the array
        			filteredRoutePointsArray.add(currentRoutePoint);
        			resultsIndex++;
        		}
        		else
        		{
        			//This means the array is not empty
        			RoutePoint previousPoint = filteredRoutePointsArray.get(resultsIndex);
        			RoutePoint nextPoint = null;
        			
        			if (index < routePoints.size() - 1)
        			{
        				//This means there are other points on the array
        				nextPoint = routePoints.get(index + 1);
        			}
        			
        			//Calculate distance and bearing changes from previous and next points
        			float distance = previousPoint.getLocation().distanceTo(currentRoutePoint.getLocation());
        			
        			// Float.MAX_VALUE marks a change that could not be measured. If the current
        			// bearing, or the neighbour's, is 0 or less, the change stays at maximum and
        			// the test below keeps the point.
        			float previousPointBearingChange = Float.MAX_VALUE;
        			float nextPointBearingChange = Float.MAX_VALUE;
        			
        			if (currentRoutePoint.getBearing() > 0)
        			{
        				if (previousPoint.getBearing() > 0)
        				{
	        				previousPointBearingChange = Math.abs(currentRoutePoint.getBearing() - previousPoint.getBearing());
        				}
        				
        				if (nextPoint != null && nextPoint.getBearing() > 0)
        				{
        					nextPointBearingChange = Math.abs(currentRoutePoint.getBearing() - nextPoint.getBearing());
        				}
        			}
        			
        			//Use this point?
        			if (previousPointBearingChange > FILTERED_ROUTE_MIN_BEARING_CHANGE || ((previousPointBearingChange > 3) && (nextPointBearingChange > 3)) || distance > FILTERED_ROUTE_MAX_DISTANCE)
        			{
        				// Kept when the turn from the last kept point exceeds 10, when both turns
        				// exceed 3, or when the point is more than 1000 from the last kept point.
        				// Example: bearings 90, 95, 99 give changes of 5 and 4, so the point is
        				// kept; bearings 90, 95, 96 give 5 and 1, so it is kept only if the
        				// distance exceeds 1000.
        				filteredRoutePointsArray.add(currentRoutePoint);      				
        				resultsIndex++;
        			}
        		}
        	}
        	
        	index++;
        }
        
        //Now lets make sure the last point recorded comes on the array
        if (filteredRoutePointsArray.size() > 1)
        {
        	//This means the array holds more than one point
        	RoutePoint lastPoint = routePoints.get(routePoints.size() - 1);
        	
        	// The last raw point is added only if more than one point was kept. It goes in even if
        	// it failed the accuracy test, and the contains check stops it being added twice.
        	if (filteredRoutePointsArray.contains(lastPoint) == false)
        	{
        		filteredRoutePointsArray.add(lastPoint);
        	}
        }
        
        return filteredRoutePointsArray; 
    }
    
    /**
     * Writes each point's six fields as one JSON array to locations.json in a locations folder at
     * the external storage root, replacing earlier contents. Write errors are only printed, and
     * the File is returned either way.
     */
    public File routeToJsonFile(ArrayList<RoutePoint> routePointsArray) throws JSONException
    {
    	JSONArray jsArray = new JSONArray();
    	
    	for(int i = 0; i < routePointsArray.size(); i++)
    	{
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("latitude", routePointsArray.get(i).getLatitude());
    		jsonObject.put("longitude", routePointsArray.get(i).getLongitude());
    		jsonObject.put("accuracy", routePointsArray.get(i).getAccuracy());
    		jsonObject.put("bearing", routePointsArray.get(i).getBearing());
    		jsonObject.put("speed", routePointsArray.get(i).getSpeed());
    		jsonObject.put("timestamp", routePointsArray.get(i).getTimestamp());
    		
    		jsArray.put(jsonObject);
    	}
    	
    	WRLog.d(TAG, "JSON ARRAY: " + jsArray);
    	
    	String extr = Environment.getExternalStorageDirectory().toString();
    	
        File mFolder = new File(extr + "/locations");
        mFolder.mkdirs();       
    	String filename = "locations.json";
        File f = new File(mFolder, filename);
        
        try 
        {
        	if (f.exists() == false) { f.createNewFile(); }
        	
            String s = jsArray.toString();
            
            FileOutputStream fos = new FileOutputStream(f);        
            try
            {
                // getBytes uses the platform default charset.
                fos.write(s.getBytes());
            }
            finally
            {
                fos.close();
            }
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}    	
    	
    	return f;    	
    }
    
    /**
     * Loads sample points from the raw resource locations, which uses the same field names that
     * routeToJsonFile writes. The text is read as UTF-8 in 1024-char chunks; a read error keeps
     * whatever text was read before it.
     */
    public ArrayList<RoutePoint> getTestRoute()
    {   	
    	String json = null;
    	InputStream is = ctx.getResources().openRawResource(R.raw.locations);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        
        try 
        {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            
            while ((n = reader.read(buffer)) != -1) 
            {
                writer.write(buffer, 0, n);
            }
            is.close();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        
        // If nothing was read, the string is empty, the JSON parse below fails and an empty list
        // is returned.
        json = writer.toString();
        
    	ArrayList<RoutePoint> testRoutePoints = new ArrayList<RoutePoint>();
    	
    	try 
    	{   		
			JSONArray jsonArray = new JSONArray(json);
			
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
									
				// Bearing, accuracy, speed and timestamp are read with getInt, so fractional
				// values lose their fraction. Each point gets type nonePoint, so painting draws no
				// markers for it. A malformed entry ends the loop, and the points parsed so far
				// are returned.
				RoutePoint routePoint = new RoutePoint(jsonObject.getDouble("latitude"), 
						jsonObject.getDouble("longitude"),
						jsonObject.getInt("bearing"),
						jsonObject.getInt("accuracy"),
						jsonObject.getInt("speed"),
						jsonObject.getInt("timestamp"),
						PointType.nonePoint);
				
				testRoutePoints.add(routePoint);
			}			
			
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}    	
    	
    	return testRoutePoints;
    }
    
    /**
     * Writes the route in the chosen format, mails it with a fixed subject through
     * Globals.sendFileByMail and returns true. If the writer returns null, nothing is sent and it
     * returns false. The context parameter, not ctx, is the one used for mailing.
     */
    public boolean exportRoute(final Activity context, final String routeTitle, final ArrayList<RoutePoint> routePoints, final WRRouteHelper.ExportType exportType)
    {
    	boolean isOK = false;
    	File exportedFile = null;
    	
    	switch(exportType)
    	{
	    	case GPX:
	    		exportedFile = this.exportRouteGPX(routeTitle, routePoints);
	    		break;
	    		
	    	case KML:
	    		exportedFile = this.exportRouteKML(routeTitle, routePoints);
	    		break;
    	}
    	
    	if (exportedFile != null)
    	{
    		isOK = true;
    		
    		Globals.sendFileByMail(context, "Exported WeRide route!!", exportedFile);
    		// deleteOnExit only schedules deletion for when the VM terminates, so the file stays
    		// on disk while this process runs.
    		exportedFile.deleteOnExit();
    	}
    	
    	return isOK;
    }
    
    private File exportRouteGPX(String routeTitle, ArrayList<RoutePoint> routePoints)
    {
    	// Return value goes straight to exportRoute, where null counts as failure.
    	return GPX.writeRoutePointsToFile(routeTitle, routePoints);
    }
    
    private File exportRouteKML(String routeTitle, ArrayList<RoutePoint> routePoints)
    {
    	// Same contract as exportRouteGPX: a null return makes exportRoute report failure.
    	return KML.writeRoutePointsToFile(routeTitle, routePoints);
    }
}
