/*
 * Sends a "/register" request with the account's user name, mail, password, country code and
 * hasMoto flag, then builds a User from the reply, including its subscriptions. The caller fills
 * the fields through the setters before the request. The public user field stays null until a
 * reply is processed and then holds the result. Parsing copies the profile fields, decides mail
 * validation from one number, and appends one Subscription for each entry in the "Subscriptions"
 * array.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.obj.User;

public class SyncHandlerRegister extends SyncHandler {

    private String userName;
    private String email;
    private String countryID;
    private String countryCode;
    private boolean hasMoto;
    private String password;

    /**
     * Null until processJSON runs. Each processed reply replaces it with a new User instead of
     * updating the previous one.
     */
    public User user = null;

    /**
     * Only hasMoto gets a default here; the string fields stay null until their setters are
     * called.
     */
    public SyncHandlerRegister(Context context, SyncHandlerDelegate delegate) {
        super(context, delegate);
        hasMoto = false;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPwd() {
        return password;
    }

    public void setPassword(String pwd) {
        this.password = pwd;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public String getCountryCode()
    {
        return this.countryCode;
    }

    public void setCountryCode(String code)
    {
        this.countryCode = code;
    }

    public boolean getHasMoto() {
        return hasMoto;
    }

    public void setHasMoto(boolean hasMoto) {
        this.hasMoto = hasMoto;
    }

    @Override
    protected String getMethod()
    {
        return "/register";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode root)
    {
        super.fillRequestParams(mapper, root);

        // Jackson writes a string field left null as a JSON null value, not as a missing key.
        root.put("UserName", userName);
        root.put("Mail", email);
        root.put("Password", password);
        root.put("CountryCode", countryCode);
        this.setParamBool("HasMoto", hasMoto, root);
        // DeviceType is the fixed number 2, the same value the device token request sends.
        root.put("DeviceType", 2);
    }

    @Override
    protected boolean processJSON(JsonNode jsonRoot)
    {
        user = new User();
        user.setID(this.stringFromJSON("ID",jsonRoot));
        user.setUserID(this.stringFromJSON("UserID",jsonRoot));
        user.setUserName(this.stringFromJSON("Username",jsonRoot));
        // The reply's "FirstName" is stored as the user's full name.
        user.setFullName(this.stringFromJSON("FirstName",jsonRoot));
        user.setCountry(this.stringFromJSON("CountryName",jsonRoot));
        user.setCountryID(this.stringFromJSON("CountryID",jsonRoot));
        user.setBio(this.stringFromJSON("Bio",jsonRoot));
        user.setNumFriends(this.stringFromJSON("NumFriends", jsonRoot));
        user.setNumGroups(this.stringFromJSON("NumGroups", jsonRoot));
        user.setNumRoutes(this.stringFromJSON("NumRoutes", jsonRoot));
        user.setPictureURL(this.stringFromJSON("Picture",jsonRoot));
        user.setMail(this.stringFromJSON("Mail", jsonRoot));
        user.setPhone(this.stringFromJSON("Telephone", jsonRoot));
        user.setRelationType(this.intFromJSON("RelationType", jsonRoot));
        user.setCityName(this.stringFromJSON("CityName",jsonRoot));
        user.setProvinceName(this.stringFromJSON("ProvinceName",jsonRoot));
        user.setProvinceID(this.stringFromJSON("ProvinceID",jsonRoot));
        user.setPostalCode(this.stringFromJSON("PostalCode",jsonRoot));
        user.setPrivacity(this.intFromJSON("Privacity", jsonRoot));
        user.setPilot(this.booleanFromJSON("Pilot", jsonRoot));
        user.setGender(this.intFromJSON("Gender", jsonRoot));
        user.setBirthday(this.dateFromJSON("Birthday", jsonRoot));
        user.setDataDownloaded(true);

        // Only a result of exactly 0 counts as unvalidated; any other value, including the -1
        // passed as the extra argument, marks the mail validated. Example: 0 gives validated false
        // and also reads ElapsedTimeSinceRegister, while 1 gives validated true and the elapsed
        // time is never read.
        int mailValidated = this.intFromJSON("ValidatedMail",jsonRoot, -1);
        if (mailValidated == 0) {
            user.setMailValidated(false);
            user.setTimeElapsedSinceRegister(this.intFromJSON("ElapsedTimeSinceRegister", jsonRoot));
        }else{
            user.setMailValidated(true);
        }

        JsonNode subscriptions = jsonRoot.get("Subscriptions");
        // Each entry becomes one Subscription appended to the new User's subscription list, so
        // three entries add three; an empty array adds none.
        for (JsonNode m : subscriptions)
        {
            Subscription subscription = new Subscription();
            subscription.setID(this.intFromJSON("ID", m));
            subscription.setmSubscriptionType(this.intFromJSON("SubscriptionType", m));
            subscription.setmSubscriptionState(this.intFromJSON("State", m));
            subscription.setmExpirationDate(this.dateTimeFromJSON("ExpirationDate", m));
            subscription.setmTransactionNumber(this.stringFromJSON("TransactionNumber", m));
            subscription.setmTransactionData(this.stringFromJSON("TransactionData", m));

            user.getUserSubscriptions().add(subscription);
        }

        return true;
    }
}
