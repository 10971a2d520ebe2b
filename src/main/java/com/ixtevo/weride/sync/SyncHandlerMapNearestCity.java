/*
 * Resolves a coordinate pair to the nearest city. The caller sets latitude and longitude, which
 * are sent as Lat and Lon. processJSON stores the returned city name, country ID and country code
 * for the getters.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncHandlerMapNearestCity extends SyncHandlerAuth {
	/**
	 * Both coordinates default to 0, which is sent if the caller sets neither.
	 */
	private double longitude = 0;
	private double latitude = 0;
	/**
	 * Empty until a response is processed; each processJSON call overwrites all three strings.
	 */
	private String city = "";
	private String countryID = "";
	private String countryCode = "";
	
	public SyncHandlerMapNearestCity(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
		
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getCountryID() {
		return countryID;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	@Override
	protected String getMethod() {
		return "/get_google_maps_nearestcity";
	}
	
	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);
		
		// Put as JSON numbers, not strings.
		data.put("Lat", latitude);
		data.put("Lon", longitude);
	}
	
	@Override
	protected boolean processJSON(JsonNode data) {
		// The city key is lowercase while the other two are capitalised; Jackson field lookup is
		// case-sensitive, so the spelling must match the reply.
		city = stringFromJSON("city", data);
		countryID = stringFromJSON("CountryID", data);
		countryCode = stringFromJSON("CountryCode", data);
		
		return true;
	}
}
