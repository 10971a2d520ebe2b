package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupPoint;

/**
 * Sends the whole editable group to "/update_group". processJSON writes any picture URLs from the
 * reply back into this same Group object.
 */
public class SyncHandlerUpdateGroup extends SyncHandlerAuth {

    private Group group = new Group();
    private boolean cityChanged = false;

    public SyncHandlerUpdateGroup(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public Group getGroup() {
        return group;
    }
    public void setGroup(Group group) {
        this.group = group;
    }

    // Whether the group city has been changed
    public boolean isCityChanged() {
        return cityChanged;
    }
    public void setCityChanged(boolean cityChanged) {
        this.cityChanged = cityChanged;
    }

    @Override
    protected String getMethod() {
        return "/update_group";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        data.put("GroupID", group.getGroupID());
        data.put("GroupName", group.getGroupName());

        // Set group picture to Empty to not send picture
        /**
         * Check if picture is changed and has to be updated use group.getPictureURL()
         * for send this value to the server else keep previous picture with empty
         * string in picture.
         */
        if(group.getPictureURL().length() > 0 && !group.getPictureURL().startsWith("http")) {
            // Only a non-empty value that does not start with "http" is sent. A remote URL already
            // on the server, or an empty string, sends "" instead.
            data.put("Picture", group.getPictureURL());
        } else {
            // Add empty value to Picture field to not send the local path to update picture value
            data.put("Picture", "");
        }

        // Only send the city if it has changed
        if(cityChanged) {
            // cityChanged defaults to false, so callers must set it for CityName to carry the
            // city. CityID below is sent either way.
            data.put("CityName", group.getCity());
        } else {
            // Add empty value to CityName field to not send the city
            data.put("CityName", "");
        }
        data.put("CountryCode", group.getCountryCode());
        data.put("CategoryID", group.getCategoryID());
        setParamBool("Public", group.getIsPublic(), data);
        data.put("Description", group.getDescription());
        setParamDouble("Longitude", group.getLongitude(), data);
        setParamDouble("Latitude", group.getLatitude(), data);
        data.put("Web", group.getWeb());
        data.put("Mail", group.getEmail());
        data.put("Telephone", group.getPhone());
        data.put("Address", group.getAddress());
        data.put("FacebookID", group.getFacebookID());
        data.put("FacebookPage", group.getFacebookName());
        data.put("FacebookAccessToken", group.getFacebookToken());
        data.put("TwitterID", group.getTwitterID());
        data.put("TwitterUserName", group.getTwitterName());
        data.put("InstagramID", group.getInstagramID());
        data.put("CityID", group.getCityID());
        data.put("PublicCategoryID", group.getPublicCategoryID());

        // Set group background image to Empty to not send it
        /**
         * Check if back picture is
         * changed and has to be updated use group.getBackGroundImage()
         * for send this value to the server else keep previous back picture with empty
         * string in picture.
         */
        if(group.getBackGroundImage().length() > 0 && !group.getBackGroundImage().startsWith("http")) {
            // Same rule as Picture: a non-empty value not starting with "http" is sent, anything
            // else becomes "".
            data.put("BackgroundImage", group.getBackGroundImage());
        } else {
            // Add empty value to BackgroundImage field to not send the local path to update picture value
            data.put("BackgroundImage", "");
        }

        // Pois is rebuilt from the full list on every update. An empty list still sends an empty
        // array rather than leaving the field out.
        ArrayNode arr = mapper.createArrayNode();
        ObjectNode obj;
        for(GroupPoint point: group.getPois()) {
            obj = mapper.createObjectNode();
            obj.put("Latitude", point.getLatitude());
            obj.put("Longitude", point.getLongitude());
            obj.put("Title", point.getTitle());
            arr.add(obj);
        }
        data.set("Pois", arr);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Parse the picture field of the received JSON to obtain group picture
        String picture_tmp = stringFromJSON("Picture", data);
        // An empty Picture in the reply keeps the local value, so the group only switches to a
        // server URL when one is returned.
        if(picture_tmp.length() != 0){
            group.setPictureURL(picture_tmp);
        }

        // Parse the back picture field of the received JSON to obtain group back picture
        String back_picture_tmp = stringFromJSON("BackgroundImage", data);
        if(back_picture_tmp.length() != 0){
            group.setBackGroundImage(back_picture_tmp);
        }

        // Always reports success; the reply is only used to refresh the picture fields.
        return true;
    }
}
