/*
 * Asks the server to geocode a city name. The body carries the city after the parent's parameters.
 * The lat and lon fields of the single reply object become the coordinates returned by getLatitude
 * and getLongitude.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerGetGoogleMapCity extends SyncHandlerAuth {

	private String city = "";
    /**
     * Both coordinates are 0 until a reply has been processed, and each reply overwrites them.
     */
    private double latitude = 0;
    private double longitude = 0;
	
    public SyncHandlerGetGoogleMapCity(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    
    @Override
    protected String getMethod() {
        return "/get_google_maps_city";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
    	super.fillRequestParams(mapper, data);
    	
    	data.put("City", city);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
    	// The values are read from the top-level object under the short keys lat and lon, not from
    	// array elements.
    	latitude = doubleFromJSON("lat", data);
    	longitude = doubleFromJSON("lon", data);
        return true;
    }
}
