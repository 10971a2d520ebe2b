/*
 * Builds a filtered route search for the /get_routes endpoint and turns its reply into Route
 * objects. Callers set filters and paging through the setters before the request goes out. The
 * three overrides give the inherited request flow its endpoint path, its request fields and its
 * reply parsing. Parsed routes live in one list owned by this handler. getRoutes exposes that
 * list, and each new reply empties and refills it.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.WRImage;

import java.util.ArrayList;

public class SyncHandlerGetRoutes extends SyncHandlerAuth {
    /**
     * Search text, coordinates, type and paging start as empty or zero, so they always carry a
     * value. The String filters below stay null until their setters are called.
     */
    private String search = "";
    private double lon = 0;
    private double lat = 0;
    private int type = 0;
    private String routeUserID;
    private String groupID;
    private String countryID;
    private String cityName;
    private String provinceID;
    private String distanceMin;
    private String distanceMax;
    private String categoryID;
    private int offset = 0;
    private int limit = 0;

    /**
     * This list is reused for every reply rather than replaced. A reference obtained earlier from
     * getRoutes is therefore cleared and refilled by the next processJSON call.
     */
    private ArrayList<Route> routes = new ArrayList<>();

    public SyncHandlerGetRoutes(Context ctx, SyncHandlerDelegate del) {
        super(ctx, del);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRouteUserID() {
        return routeUserID;
    }

    public void setRouteUserID(String routeUserID) {
        this.routeUserID = routeUserID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceID() {
        return provinceID;
    }

    public void setProvinceID(String provinceID) {
        this.provinceID = provinceID;
    }

    public String getDistanceMin() {
        return distanceMin;
    }

    public void setDistanceMin(String distanceMin) {
        this.distanceMin = distanceMin;
    }

    public String getDistanceMax() {
        return distanceMax;
    }

    public void setDistanceMax(String distanceMax) {
        this.distanceMax = distanceMax;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    @Override
    protected String getMethod() {
        return "/get_routes";
    }

    @Override
    protected void fillRequestParams(ObjectMapper om, ObjectNode data) {
        // The inherited fields go in first, then the filters. All fourteen keys are always
        // written. A String filter that was never set goes out as a JSON null, because Jackson's
        // put stores a null String as a null node.
        super.fillRequestParams(om, data);
        data.put("Search",this.search);
        data.put("Lat", this.lat);
        data.put("Lon", this.lon);
        data.put("Type", this.type);
        data.put("RouteUserID", this.routeUserID);
        data.put("GroupID", this.groupID);
        data.put("CountryID", this.countryID);
        data.put("CityName", this.cityName);
        data.put("ProvinceID", this.provinceID);
        // The distance bounds are sent as the strings they were set with and are not parsed to
        // numbers here.
        data.put("DistanceMin", this.distanceMin);
        data.put("DistanceMax", this.distanceMax);
        data.put("CategoryID", this.categoryID);
        // Offset and limit are sent unchanged, so with the defaults both go out as 0.
        data.put("Offset",this.offset);
        data.put("Limit", this.limit);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        Route ruta;
        // Emptying the list first keeps routes from an earlier reply out of this result.
        this.routes.clear();

        // The reply is iterated as an array. Each element yields exactly one Route, kept in reply
        // order.
        for(JsonNode obj : data ) {
            ruta = new Route();
            ruta.setID(stringFromJSON("ID", obj));
            ruta.setRouteName(stringFromJSON("Name", obj));
            ruta.setIsPublic(booleanFromJSON("Public", obj));
            // Keys do not match field names one to one: CategoryID fills the route type, Country
            // the location, Distance the total meters, and further down Time fills the total time.
            ruta.setRouteType(intFromJSON("CategoryID", obj));
            ruta.setRouteLocation(stringFromJSON("Country", obj));
            ruta.setTotalMeters(intFromJSON("Distance", obj) );
            ruta.setImageURL( stringFromJSON("Picture", obj) );
            ruta.setNumComments( intFromJSON("NumComments", obj) );
            ruta.setNumLikes( intFromJSON("NumLikes", obj) );
            ruta.setUserID( stringFromJSON("UserID", obj) );
            ruta.setUserName( stringFromJSON("UserName", obj) );
            ruta.setCountryID( stringFromJSON("CountryID", obj) );
            ruta.setCountryName( stringFromJSON("CountryName", obj) );
            ruta.setDescription( stringFromJSON("Description", obj) );
            ruta.setTotalTime( intFromJSON("Time", obj) );
            // The city coordinates come from the Longitude and Latitude keys as doubles.
            ruta.setLonCity(doubleFromJSON("Longitude", obj));
            ruta.setLatCity(doubleFromJSON("Latitude", obj));
            ruta.setRouteHash(stringFromJSON("RouteHash", obj));
            ruta.setILike(booleanFromJSON("Like", obj));
            ruta.setIsMine( booleanFromJSON("IsMine", obj) );
            // Marks the route as filled from the server reply.
            ruta.setDataDownloaded(true);
            JsonNode filesArray = arrayFromJSON("Files", obj);
            // Each entry of the Files array becomes a WRImage built from its FileID, UserID and
            // FileName. The images are appended to the route's photo group in array order.
            for (JsonNode file: filesArray){
                ruta.getPhotosGroup().add(new WRImage(stringFromJSON("FileID", file), stringFromJSON("UserID", file), stringFromJSON("FileName", file)));
            }
            routes.add(ruta);
        }

        // Returns true once every element is mapped; no path in this method returns false.
        return true;
    }
}
