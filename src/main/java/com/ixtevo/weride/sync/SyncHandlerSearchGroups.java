/*
 * Searches groups through a "/get_groups" request built from text, country, city, category and
 * public filters, a location with a distance, and limit and offset values. Each entry in the reply
 * becomes a Group. The overridden hooks give the path, write the filters into the request, and
 * rebuild the groups list that getGroups exposes. Each group also collects WRImage entries from
 * its optional "Files" array.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.WRImage;

import java.util.ArrayList;

public class SyncHandlerSearchGroups extends SyncHandlerAuth {

    private String search;
    /**
     * Limit and offset are sent exactly as set, both 0 by default. The handler never changes them,
     * so asking for a different page means calling setOffset before the next request.
     */
    private int limit;
    private int offset;
    private String countryID;
    private String cityID;
    private String categoryID;
    private String groupUserID;
    /**
     * Held and sent as a String, not a boolean, under the "Public" key; it is empty by default.
     */
    private String isPublic;

    /**
     * These default to 0 and are always sent, even when the caller never sets a location.
     */
    private double latitude;
    private double longitude;
    private double distance;

    /**
     * Emptied and refilled by each processed reply but never replaced, so a reference taken from
     * getGroups stays current across requests.
     */
    private ArrayList<Group> groups;

    public SyncHandlerSearchGroups(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);

        // Every string filter starts empty rather than null, so each put below writes a string and
        // the length check on groupUserID has a string to test from the start.
        limit = 0;
        offset = 0;
        search = "";
        countryID = "";
        cityID = "";
        categoryID = "";
        groupUserID = "";
        isPublic = "";
        latitude = 0;
        longitude = 0;
        distance = 0;
        groups = new ArrayList<Group>();
    }

    public String getSearch() {
        return search;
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

    public void setSearch(String search) {
        this.search = search;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String country) {
        this.countryID = country;
    }

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String city) {
        this.cityID = city;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String category) {
        this.categoryID = category;
    }

    public String getGroupUserID() {
        return groupUserID;
    }

    public void setGroupUserID(String groupUserID) {
        this.groupUserID = groupUserID;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    @Override
    protected String getMethod()
    {
        return "/get_groups";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        root.put("Search", search);
        root.put("CountryID", countryID);
        root.put("CityID", cityID);
        root.put("CategoryID", categoryID);
        root.put("Public", isPublic);

        root.put("Lat", latitude);
        root.put("Lon", longitude);
        root.put("Distance", distance);

        root.put("Limit", limit);
        root.put("Offset", offset);

        // GroupUserID is the only key left out when empty: "" sends no key, while "42" sends
        // "GroupUserID": "42". Every other filter is sent even when it is empty.
        if (groupUserID.length() > 0)
        {
            root.put("GroupUserID", groupUserID);
        }
    }

    @Override
    protected boolean processJSON(JsonNode jsonRoot)
    {
        // Cleared before parsing, so the list holds only this reply's groups.
        groups.clear();

        // Iterating a JsonNode yields an array's elements, or an object's field values. A reply
        // with no entries leaves the list empty.
        for (JsonNode obj : jsonRoot)
        {
            Group group = new Group();

            group.setGroupID(this.stringFromJSON("ID",obj));
            group.setGroupName(this.stringFromJSON("Name",obj));
            group.setCity(this.stringFromJSON("City",obj));
            group.setCategoryID(this.stringFromJSON("CategoryID",obj));
            group.setCategoryName(this.stringFromJSON("CategoryName",obj));
            group.setNumMembers(this.intFromJSON("NumMembers", obj));
            group.setDescription(this.stringFromJSON("Description",obj));
            group.setPictureURL(this.stringFromJSON("Picture",obj));
            group.setLongitude(this.doubleFromJSON("Longitude",obj));
            group.setLatitude(this.doubleFromJSON("Latitude",obj));
            // The active flag is read from the "NumWeSpotActive" key through booleanFromJSON.
            group.setIsActive(this.booleanFromJSON("NumWeSpotActive",obj));
            group.setIsPublic(this.booleanFromJSON("Public",obj));
            group.setIsOwner(this.booleanFromJSON("IsOwner",obj));
            group.setRelationType(this.intFromJSON("RelationType", obj));
            group.setSilenced(this.intFromJSON("Silenced", obj));
            group.setWeb(this.stringFromJSON("Web",obj));
            group.setEmail(this.stringFromJSON("Mail", obj));
            group.setAddress(this.stringFromJSON("Address",obj));
            group.setPhone(this.stringFromJSON("Telephone",obj));
            group.setBackGroundImage(this.stringFromJSON("BackgroundImage",obj));
            group.setFax(this.stringFromJSON("Fax",obj));
            group.setPublicCategoryID(this.stringFromJSON("PublicCategoryID",obj));
            group.setTwitterID(this.stringFromJSON("TwitterID",obj));
            group.setTwitterName(this.stringFromJSON("TwitterUserName",obj));
            group.setInstagramID(this.stringFromJSON("InstagramID",obj));
            group.setFacebookID(this.stringFromJSON("FacebookID",obj));
            group.setFacebookName(this.stringFromJSON("FacebookPage",obj));
            group.setFacebookToken(this.stringFromJSON("FacebookAccessToken",obj));
            group.setCountryName(this.stringFromJSON("CountryName",obj));
            group.setDataDownloaded(true);

            // hasNonNull is false both when "Files" is absent and when it is JSON null, so such
            // groups skip the loop and keep whatever photo list a new Group starts with.
            if (obj.hasNonNull("Files")){
                JsonNode filesArray = this.arrayFromJSON("Files", obj);
                for (JsonNode node : filesArray){
                    // Builds one WRImage per file entry, from FileID, UserID and FileName in that
                    // constructor order; two entries add two images.
                    group.getPhotosGroup().add(new WRImage(this.stringFromJSON("FileID", node),
                            this.stringFromJSON("UserID", node),
                            this.stringFromJSON("FileName", node)));
                }
            }

            groups.add(group);
        }

        return true;
    }
}
