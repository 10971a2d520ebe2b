/*
 * Holds one subscription purchase: its plan type, its validation state, its expiration and the
 * purchase transaction details. An instance can be built from explicit values, from a locally
 * stored JSON string, or from a Google purchase transaction. The transaction path maps the product
 * SKU to a type and always starts in the pending state. The type and state constants are the
 * values kept in the int fields. setmExpirationDateForPurchaseDate derives the expiration from the
 * type already set, so the type must be assigned before it is called.
 */
package com.ixtevo.weride.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends BaseObject {

	/**
	 * Type codes matched against the two SKU constants. Any other product ID, including null,
	 * gives 0.
	 */
	public static final int kSubscriptionTypeUnknown = 0;
	public static final int kSubscriptionType3Months = 1;
	public static final int kSubscriptionType1Year = 2;
	
	public static final int kSubscriptionStateInactive = 0;  //Not an active subscription
	public static final int kSubscriptionStatePending = 1;	 //Subscription still being validated
	public static final int kSubscriptionStateActive = 2;	 //Active subscription
	
	private int ID; //Database record id 
	private int mSubscriptionType; //Subscription Type: 1 = 3 months, 2 = 1 year;
	private int mSubscriptionState; //Subscription State: 0 = inactive; 1 = pending; 2 = active
	private Date mExpirationDate; //Subscription expiration date
	private String mTransactionNumber;
	private String mTransactionData; //Transaction data of the Google purchase
	
	public static final String SKU_3MONTHS_SUBSCRIPTION = "com.ixtevo.weride.3monthssubscription_2.99";
	public static final String SKU_1YEAR_SUBSCRIPTION = "com.ixtevo.weride.1yearsubscription";
	
	public Subscription() { }
	
	/**
	 * Copies every value as given, with no check that the type or state is one of the constants
	 * above.
	 */
	public Subscription(int ID, int type, int state, Date expDate, String transactionNumber, String tData) {
		this.ID = ID;
		this.mSubscriptionType = type;
		this.mSubscriptionState = state;
		this.mExpirationDate = expDate;
		this.mTransactionNumber = transactionNumber;
		this.mTransactionData = tData;
	}
	
	/**
	 * The ID, SubscriptionType, State and ExpirationDate keys are required, or JSONException is
	 * thrown. The transaction fields are optional and fall back to optString's empty-string
	 * default.
	 */
	public Subscription(String localJsonData) throws JSONException {
		JSONObject json = new JSONObject(localJsonData);

		ID = json.getInt("ID");
		mSubscriptionType = json.getInt("SubscriptionType");
		mSubscriptionState = json.getInt("State");
		mExpirationDate = null;
		SimpleDateFormat formater = null;
		String expirationDateString = json.getString("ExpirationDate");
		formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// A date not in yyyy-MM-dd HH:mm:ss form only prints the stack trace and leaves the
		// expiration null, so the object is still built.
		try { mExpirationDate = formater.parse(expirationDateString); } catch (ParseException e) { e.printStackTrace(); }
		
		mTransactionNumber = json.optString("TransactionNumber");
		mTransactionData = json.optString("TransactionData");
	}

	/**
	 * ID is not set here and stays 0 until setID is called. The state starts as pending, and the
	 * expiration is taken as the transaction reports it.
	 */
	public Subscription(GoogleTransaction transaction){
		setmSubscriptionType(transaction.getProductSKU());
		mSubscriptionState = kSubscriptionStatePending;
		mExpirationDate = transaction.getExpirationDate();
		mTransactionNumber = transaction.getOrderID();
		mTransactionData = transaction.getTransactionData();
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getmSubscriptionType() {
		return mSubscriptionType;
	}

	public void setmSubscriptionType(int mSubscriptionType) {
		this.mSubscriptionType = mSubscriptionType;
	}

	/**
	 * The SKU comparison ignores case, so SKU_1YEAR_SUBSCRIPTION written in upper case still gives
	 * kSubscriptionType1Year.
	 */
	public void setmSubscriptionType(String productID) {
		if (productID != null) {
			if(productID.equalsIgnoreCase(Subscription.SKU_1YEAR_SUBSCRIPTION)) {
				this.mSubscriptionType = kSubscriptionType1Year; 
			} else if(productID.equalsIgnoreCase(Subscription.SKU_3MONTHS_SUBSCRIPTION)) {
				this.mSubscriptionType = kSubscriptionType3Months;
			} else { this.mSubscriptionType = kSubscriptionTypeUnknown; }
		} else { this.mSubscriptionType = 0; }
	}

	
	public int getmSubscriptionState() {
		return mSubscriptionState;
	}

	public void setmSubscriptionState(int mSubscriptionState) {
		this.mSubscriptionState = mSubscriptionState;
	}

	public Date getmExpirationDate() {
		return mExpirationDate;
	}

	public void setmExpirationDate(Date mExpirationDate) {
		this.mExpirationDate = mExpirationDate;
	}
	
	/**
	 * Uses the current mSubscriptionType: 365 days for the yearly plan, 90 for the 3-month plan
	 * and 0 for unknown, which makes the expiration equal to the purchase moment. Adding calendar
	 * days keeps the time of day, so a purchase at 10:30 expires at 10:30 ninety days later.
	 */
	public void setmExpirationDateForPurchaseDate(Date purchaseDate) {
		int daysToAdd = 0;
		if (mSubscriptionType == kSubscriptionType1Year) { daysToAdd = 365; }
		else if (mSubscriptionType == kSubscriptionType3Months) { daysToAdd = 90; }
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(purchaseDate);
		cal.add(Calendar.DATE, daysToAdd);
		mExpirationDate = cal.getTime();
	}

	public String getmTransactionNumber() {
		return mTransactionNumber;
	}

	public void setmTransactionNumber(String mTransactionNumber) {
		this.mTransactionNumber = mTransactionNumber;
	}

	public String getmTransactionData() {
		return mTransactionData;
	}

	public void setmTransactionData(String mTransactionData) {
		this.mTransactionData = mTransactionData;
	}
	
}
