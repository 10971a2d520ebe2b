/*
 * Builds a "/get_provinces" request that carries one country ID, then turns the reply into a list
 * of Province objects, each with an ID and a name. The overridden hooks supply the path, add the
 * "CountryID" field and parse the reply. The caller sets the country ID before the request and
 * reads getProvinces after the reply has been processed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Province;

import java.util.ArrayList;

public class SyncHandlerProvinces extends SyncHandler {

    /**
     * Starts as an empty string rather than null, so a country that was never set still goes out
     * as a string value.
     */
    private String countryID;
    private ArrayList<Province> provinces;

    public SyncHandlerProvinces(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        countryID = "";
        provinces = new ArrayList<>();
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public ArrayList<Province> getProvinces() {
        return provinces;
    }

    @Override
    protected String getMethod()
    {
        return "/get_provinces";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);
        root.put("CountryID", countryID);
    }

    @Override
    protected boolean processJSON(JsonNode jsonRoot)
    {
        // The list is cleared first, so a reused handler holds only the latest reply's provinces.
        // An empty reply leaves the list empty.
        provinces.clear();

        for (JsonNode obj : jsonRoot)
        {
            Province province = new Province();
            province.setIdentifier(this.stringFromJSON("ID",obj));
            province.setName(this.stringFromJSON("Name",obj));
            provinces.add(province);
        }

        return true;
    }
}
