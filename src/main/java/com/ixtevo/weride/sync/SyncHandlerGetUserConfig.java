/*
 * Loads a user profile and its settings from /get_user_config into one User object that this
 * handler creates and keeps. The reply is read as a single object, not an array. When its Motos
 * array is present, it rebuilds that user's motorcycle list.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.User;

public class SyncHandlerGetUserConfig extends SyncHandlerAuth {

    /**
     * Created once with the handler, so each reply overwrites the same User that getUser returns.
     */
    private User user = new User();

    public SyncHandlerGetUserConfig(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public User getUser() {
        return user;
    }

    @Override
    protected String getMethod() {
        return "/get_user_config";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        // Empties the motorcycle list before parsing, so a repeated call does not append
        // duplicates.
        this.user.getUserMotos().clear();
        JsonNode motosArray;

        user.setID(stringFromJSON("ID", data));
        user.setUserID(stringFromJSON("UserID", data));
        // Username fills the user name, and FirstName fills the full name.
        user.setUserName(stringFromJSON("Username", data));
        user.setFullName(stringFromJSON("FirstName", data));
        user.setPictureURL(stringFromJSON("Picture", data));
        user.setMail(stringFromJSON("Mail", data));
        user.setPhone(stringFromJSON("Telephone", data));
        user.setCountryID(stringFromJSON("CountryID", data));
        user.setHasMoto(booleanFromJSON("HasMoto", data));
        user.setMotoDesc(stringFromJSON("Moto", data));
        user.setCountry(stringFromJSON("CountryName", data));
        user.setFavorited(booleanFromJSON("Favorite", data));
        user.setNumFriends(stringFromJSON("NumFriends",data) );
        user.setNumGroups(stringFromJSON("NumGroups",data) );
        user.setNumRoutes(stringFromJSON("NumRoutes",data) );
        user.setBio(stringFromJSON("Bio",data) );
        user.setPilot( booleanFromJSON("Pilot",data) );
        // The relation type is set to the fixed value 999 rather than read from the reply.
        user.setRelationType(999);
        user.setCityName(stringFromJSON("CityName",data) );
        user.setProvinceName(stringFromJSON("ProvinceName",data) );
        user.setPrivacity( intFromJSON("Privacity",data) );
        user.setBirthday( dateFromJSON("Birthday",data) );
        // The cast narrows the int read for Units to a short, keeping only the low 16 bits; 70000
        // would become 4464. Gender below is narrowed the same way.
        user.setDistanceUnits( (short) intFromJSON("Units", data, 0) );
        user.setPostalCode( stringFromJSON("PostalCode", data) );
        user.setGender ( (short) intFromJSON("Gender", data, 0) );
        user.setProvinceID( stringFromJSON("ProvinceID", data) );
        user.setNotificationsPerms( intFromJSON("Notifications", data, 0) );
        user.setDataDownloaded(true);

        motosArray = arrayFromJSON("Motos", data);
        // The list is rebuilt only when arrayFromJSON returns a Motos node. Otherwise it stays
        // empty after the clear above.
        if (motosArray != null) {
            for (JsonNode obj : motosArray) {
                Moto m = new Moto();
                m.setID(stringFromJSON("ID", obj));
                m.setMotoID(stringFromJSON("MotoID", obj));
                m.setIsDefault(booleanFromJSON("Default", obj));
                // Each motorcycle takes its user ID from the ID parsed into the user above, not
                // from the element. This step must therefore run after user.setID.
                m.setUserID(user.getID());
                m.setPictureURL(stringFromJSON("MotoPicture", obj));
                m.setUserName(stringFromJSON("UserName", obj));
                m.setMake(stringFromJSON("MotoBrand", obj));
                m.setModel(stringFromJSON("MotoModel", obj));
                m.setYear(stringFromJSON("MotoYear", obj));
                m.setMarcaUrl(stringFromJSON("MarcaUrl", obj));
                m.setModelUrl(stringFromJSON("ModelUrl", obj));
                m.setVerified( booleanFromJSON("Verified", obj) );
                user.getUserMotos().add(m);
            }
        }

        return true;
    }
}
