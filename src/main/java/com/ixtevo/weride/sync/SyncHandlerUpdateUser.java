/*
 * Sends the full editable user profile to the update endpoint. The caller supplies a User through
 * setUser, and fillRequestParams copies its fields into the JSON body after the base class's
 * parameters. The device token comes from Globals rather than from the User. No reply fields are
 * read in this class.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.obj.User;

public class SyncHandlerUpdateUser extends SyncHandlerAuth {

    private User user = new User();

    public SyncHandlerUpdateUser(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    protected String getMethod() {
        return "/update_user";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        // Runs first so the base parameters are already in the body. Any later put with the same
        // key would overwrite them.
        super.fillRequestParams(mapper, data);
        data.put("UserName", user.getUserName());
        data.put("Mail", user.getMail());
        data.put("Password", user.getPassword());
        data.put("Picture", user.getPictureURL());
        data.put("DeviceToken", Globals.getDeviceToken());
        data.put("Telephone", user.getPhone());
        data.put("Country", user.getCountryID());

        // Set user's register city name
        data.put("CityName", user.getCityName());
        setParamBool("HasMoto", user.getHasMoto(), data);
        data.put("Bio", user.getBio());
        // The FirstName key carries the full name, and the connect handler reads FirstName back
        // into setFullName.
        data.put("FirstName", user.getFullName());
        data.put("Gender", user.getGender());
        setParamDate("Birthday", user.getBirthday(), data);
        // Pilot is sent as the integer 1 or 0, not through setParamBool the way HasMoto is.
        data.put("Pilot", user.getPilot()?1:0);
        data.put("ProvinceID", user.getProvinceID());
        data.put("PostalCode", user.getPostalCode());
        data.put("Privacity", user.getPrivacity());
    }
}
