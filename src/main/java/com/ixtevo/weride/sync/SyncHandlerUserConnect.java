/*
 * Reads the connected user's profile from the reply of the user connect endpoint. processJSON
 * builds a new User from the reply's flat fields, then appends one Moto for each entry in Motos
 * and one Subscription for each entry in Subscriptions. getUser returns that User, or null before
 * any reply has been processed.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.obj.User;

public class SyncHandlerUserConnect extends SyncHandlerAuth {

    /**
     * Stays null until processJSON runs, and each run replaces it with a new User.
     */
    private User user = null;

    public SyncHandlerUserConnect(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public User getUser() {
        return user;
    }

    @Override
    protected String getMethod() {
        return "/user_connect";
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        boolean result = true;
        WRLog.e("NODE", "userConnect Info: " + data);

        user = new User();
        user.setID(stringFromJSON("ID", data));
        user.setUserID(stringFromJSON("UserID", data));
        user.setUserName(stringFromJSON("Username", data));
        user.setFullName(stringFromJSON("FirstName", data));
        user.setCountry(stringFromJSON("CountryName", data));
        user.setCountryID(stringFromJSON("CountryID", data));
        user.setBio(stringFromJSON("Bio", data));
        user.setNumFriends(stringFromJSON("NumFriends", data));
        user.setNumGroups(stringFromJSON("NumGroups", data));
        user.setNumRoutes(stringFromJSON("NumRoutes",data));
        user.setPictureURL(stringFromJSON("Picture", data));
        user.setMail(stringFromJSON("Mail", data));
        user.setPhone(stringFromJSON("Telephone", data));
        user.setRelationType(intFromJSON("RelationType", data));
        user.setCityName(stringFromJSON("CityName", data));
        user.setProvinceName(stringFromJSON("ProvinceName", data));
        user.setProvinceID(stringFromJSON("ProvinceID", data));
        user.setPostalCode(stringFromJSON("PostalCode", data));
        user.setPrivacity(intFromJSON("Privacity", data));
        user.setPilot(booleanFromJSON("Pilot", data));
        user.setGender(intFromJSON("Gender", data));
        user.setBirthday(dateFromJSON("Birthday", data));
        // Units uses an explicit default of 0, whereas the two-argument intFromJSON calls rely on
        // whatever default the base class applies.
        user.setUserUnits(intFromJSON("Units", data, 0));

        // Marks the User as filled from the server before the validation flag and the lists are
        // read.
        user.setDataDownloaded(true);
        // The default of -1 means a missing field counts as validated, because only an explicit 0
        // marks the mail unvalidated. A value of 0 gives false and also reads the elapsed time,
        // while 1 or a missing field gives true.
        int mailValidated = intFromJSON("ValidatedMail", data, -1);
        if (mailValidated == 0) {
            user.setMailValidated(false);
            user.setTimeElapsedSinceRegister(intFromJSON("ElapsedTimeSinceRegister", data));
        } else {
            user.setMailValidated(true);
        }


        // The reply must contain Motos. JsonNode.get returns null for a missing key, and the
        // for-each loop over that null would fail. An empty array adds no motos.
        JsonNode motos = data.get("Motos");
        for(JsonNode m : motos) {
            Moto moto = new Moto();
            moto.setID(stringFromJSON("ID", m));
            moto.setMarcaUrl(stringFromJSON("MarcaUrl", m));
            moto.setModelUrl(stringFromJSON("ModelUrl", m));
            moto.setMotoID(stringFromJSON("MotoID", m));
            moto.setMake(stringFromJSON("MotoBrand", m));
            moto.setModel(stringFromJSON("MotoModel", m));
            moto.setYear(stringFromJSON("MotoYear", m));
            moto.setPictureURL(stringFromJSON("MotoPicture", m));
            moto.setIsDefault(booleanFromJSON("Default", m));

            // Appends to the list the new User already holds, so motos keep their reply order.
            user.getUserMotos().add(moto);
        }
        //Retrieve the subscriptions
        JsonNode subscriptions = data.get("Subscriptions");
        for(JsonNode m : subscriptions) {
            Subscription subscription = new Subscription();
            // Read with intFromJSON here, unlike the expiration-date handler, which parses ID from
            // a string.
            subscription.setID(intFromJSON("ID", m));
            subscription.setmSubscriptionType(intFromJSON("SubscriptionType", m));
            subscription.setmSubscriptionState(intFromJSON("State", m));
            subscription.setmExpirationDate(dateTimeFromJSON("ExpirationDate", m));
            subscription.setmTransactionNumber(stringFromJSON("TransactionNumber", m));
            subscription.setmTransactionData(stringFromJSON("TransactionData", m));

            user.getUserSubscriptions().add(subscription);
        }


        // Always true at this point, because nothing above changes result.
        return result;
    }
}
