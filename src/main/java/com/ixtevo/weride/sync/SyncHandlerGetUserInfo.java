/*
 * Fetches a user profile from /get_user and writes the reply into a User object that the caller
 * supplies through setUser. That object is read to build the request, for its user ID, and is then
 * filled in place by processJSON. The caller therefore sees the result through its own reference
 * as well as through getUser.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.User;

public class SyncHandlerGetUserInfo extends SyncHandlerAuth {

    /**
     * Null until setUser is called. processJSON writes into this object, so it has to be set
     * before a reply is handled.
     */
    private User user = null;

    public SyncHandlerGetUserInfo(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public void setUser(User u) {
        this.user = u;
    }

    public User getUser() {
        return this.user;
    }

    @Override
    protected String getMethod() {
        return "/get_user";
    }

    @Override
    protected void fillRequestParams(ObjectMapper om, ObjectNode data) {
        super.fillRequestParams(om, data);
        // UserIDInfo is added only when a user is set and its user ID is non-empty. Otherwise the
        // request carries only the inherited fields.
        if (user != null) {
            if ((user.getUserID() != null) && (user.getUserID().length() > 0))
                data.put("UserIDInfo", user.getUserID());
        }
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Every mapped field is overwritten with the reply's value, including the user ID that was
        // sent in the request.
        user.setID(this.stringFromJSON("ID", data));
        user.setUserID(this.stringFromJSON("UserID", data));
        user.setUserName( this.stringFromJSON("Username", data) );
        user.setFullName( this.stringFromJSON("FirstName", data) );
        user.setCountry( this.stringFromJSON("CountryName", data) );
        user.setCountryID(this.stringFromJSON("CountryID", data) );
        user.setBio(this.stringFromJSON("Bio", data));
        user.setNumFriends(this.stringFromJSON("NumFriends", data));
        user.setNumGroups(this.stringFromJSON("NumGroups", data));
        user.setNumRoutes(this.stringFromJSON("NumRoutes", data));
        user.setPictureURL(this.stringFromJSON("Picture", data));
        user.setMail(this.stringFromJSON("Mail", data));
        user.setPhone( this.stringFromJSON("Telephone", data) );
        // Unlike the config handler, this one reads the relation type from the reply and stores
        // gender without a short cast.
        user.setRelationType( this.intFromJSON("RelationType", data) );
        user.setCityName( this.stringFromJSON("CityName",data));
        user.setProvinceName( this.stringFromJSON("ProvinceName",data));
        user.setProvinceID( this.stringFromJSON("ProvinceID",data));
        user.setPostalCode( this.stringFromJSON("PostalCode",data));
        user.setPrivacity( this.intFromJSON("Privacity",data) );
        user.setPilot( this.booleanFromJSON("Pilot", data) );
        user.setGender( this.intFromJSON("Gender", data) );
        user.setBirthday( this.dateFromJSON("Birthday", data) );
        user.setDataDownloaded(true);

        // The motorcycle list is emptied and rebuilt from Motos, read directly with data.get
        // rather than through arrayFromJSON. These entries fill neither a user ID, a user name nor
        // a verified flag.
        user.getUserMotos().clear();
        JsonNode motos = data.get("Motos");
        for( JsonNode m : motos ) {
            Moto mt = new Moto();
            mt.setID(this.stringFromJSON("ID", m));
            mt.setMarcaUrl(this.stringFromJSON("MarcaUrl", m));
            mt.setModelUrl(this.stringFromJSON("ModelUrl", m));
            mt.setMotoID(this.stringFromJSON("MotoID", m));
            mt.setMake(this.stringFromJSON("MotoBrand", m));
            mt.setModel(this.stringFromJSON("MotoModel", m));
            mt.setYear(this.stringFromJSON("MotoYear", m));
            mt.setPictureURL(this.stringFromJSON("MotoPicture", m));
            mt.setIsDefault(this.booleanFromJSON("Default", m));
            user.getUserMotos().add(mt);
        }

        return true;
    }
}
