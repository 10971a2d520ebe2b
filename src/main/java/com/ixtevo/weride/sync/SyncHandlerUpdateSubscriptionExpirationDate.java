/*
 * Sends a new expiration date for a subscription and rebuilds the subscription that the server
 * returns. Callers set the ID, user, date and transaction fields before the request runs, and
 * fillRequestParams turns them into the JSON body. processJSON later replaces mSubscription with a
 * new object read from the reply, and getmSubscription exposes that object.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Subscription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncHandlerUpdateSubscriptionExpirationDate extends SyncHandlerAuth {

    private int ID = 0;
    private String userID = null;
    /**
     * Must be set before the request is built, because fillRequestParams formats it directly.
     */
    private Date expirationDate = null;
    private String transactionNumer = null;
    private String transactionData = null;
    /**
     * Holds the result read from the reply. Every processJSON call replaces it, so a reference
     * taken earlier keeps the old object.
     */
    private Subscription mSubscription = null;

    public SyncHandlerUpdateSubscriptionExpirationDate(Context ctx, SyncHandlerDelegate delegate) {
        super(ctx, delegate);
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setTransactionNumer(String transactionNumer) {
        this.transactionNumer = transactionNumer;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }

    public void setmSubscription(Subscription mSubscription) {
        this.mSubscription = mSubscription;
    }

    public Subscription getmSubscription() {
        return mSubscription;
    }

    @Override
    protected String getMethod() {
        return "/update_subscription_expiration_date";
    }

    @Override
    protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
        super.fillRequestParams(mapper, data);
        data.put("ID", ID);
        data.put("UserID", userID);

        // The fixed pattern and Locale.US keep the digits and field order independent of the
        // device locale, so half past two in the afternoon is written with the hour part 14:30:00.
        // A new formatter on each call also means no SimpleDateFormat instance is shared.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        data.put("ExpirationDate", formater.format(expirationDate));
        data.put("TransactionNumber", transactionNumer);
        data.put("TransactionData", transactionData);
    }

    @Override
    protected boolean processJSON(JsonNode data) {
        boolean result = false;
        // Created before the ID check, so the getter returns an empty Subscription rather than
        // null even when the reply holds none.
        mSubscription = new Subscription();

        // Check if receive subscription info to set it. If parameter ID is equal that empty mean that
        // no subscription is received
        String subscriptionID = stringFromJSON("ID", data);
        // An empty ID means the reply carried no subscription. In that case result stays false and
        // the other fields are not read.
        if(subscriptionID.length() > 0){
            // The ID arrives as a string, for example "42", which gives 42. Integer.parseInt
            // throws NumberFormatException if the string is not a decimal integer.
            mSubscription.setID(Integer.parseInt(subscriptionID));
            mSubscription.setmSubscriptionType(intFromJSON("SubscriptionType", data, 0));
            mSubscription.setmSubscriptionState(intFromJSON("State", data, 0));
            mSubscription.setmExpirationDate(dateTimeFromJSON("ExpirationDate", data));
            mSubscription.setmTransactionNumber(stringFromJSON("TransactionNumber", data));
            mSubscription.setmTransactionData(stringFromJSON("TransactionData", data));
            result = true;

        }

        return result;
    }
}
