/*
 * Fetches the cities of one country from /get_cities and turns each returned element into a City
 * with its ID and name. It extends SyncHandler directly, so the SyncHandlerAuth UserID step is
 * skipped and only CountryID is added here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.City;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncHandlerCities extends SyncHandler {

    private String countryID = "";
    private ArrayList<City> cities = new ArrayList<City>();

    public SyncHandlerCities(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    @Override
    protected String getMethod() {
        return "/get_cities";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        data.put("CountryID", countryID);
    }

    @Override
    protected boolean processJSON(JsonNode json) {

        // Cleared first so that a repeated run replaces the list rather than appending to it.
        // getCities hands out this same list, so callers holding it see it refilled.
        cities.clear();

        // Jackson iterates array elements, or an object's values; an empty array leaves the list
        // empty.
        Iterator<JsonNode> it = json.iterator();
        while (it.hasNext()) {
            JsonNode obj = it.next();

            City city = new City();

            city.setIdentifier(stringFromJSON("ID", obj));
            city.setName(stringFromJSON("Name", obj));

            cities.add(city);
        }

        return true;
    }

}
