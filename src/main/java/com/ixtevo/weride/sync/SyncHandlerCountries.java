/*
 * Loads countries from /get_countries into a list of Country objects with ID, name and code, in
 * the order the reply lists them. No SyncHandlerAuth step applies, so no UserID is added here.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Country;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncHandlerCountries extends SyncHandler {

    private String search = "";
    private ArrayList<Country> countries = new ArrayList<Country>();

    public SyncHandlerCountries(Context ctx, SyncHandlerDelegate delegate){
        super(ctx, delegate);
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    @Override
    protected String getMethod() {
        return "/get_countries";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);

        // The search text is sent under the CountryID key; if setSearch is never called, an empty
        // string is sent.
        data.put("CountryID", search);
    }

    @Override
    protected boolean processJSON(JsonNode json) {

        // Emptied before parsing so results from an earlier run do not mix in. The list returned
        // by getCountries is this same object.
        countries.clear();

        Iterator<JsonNode> it = json.iterator();
        while (it.hasNext()) {
            JsonNode obj = it.next();

            Country country = new Country();

            country.setIdentifier(stringFromJSON("ID", obj));
            country.setName(stringFromJSON("Name", obj));
            country.setCode(stringFromJSON("Code", obj));

            countries.add(country);
        }

        return true;
    }

}
