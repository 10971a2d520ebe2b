/*
 * Parses one in-app purchase record from its JSON text into order ID, product SKU, purchase date,
 * state, payload and token, and keeps the raw JSON alongside. getExpirationDate then derives an
 * end date from the SKU and the purchase date. Either the JSON constructor or both matching
 * setters must have run before that call.
 */
package com.ixtevo.weride.obj;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTransaction {
	
	private String orderID;
	private String productSKU;
	private Date purchaseDate;
	private int purchaseState;
	private String developerPayload;
	private String purchaseToken;
	private String transactionData;

	public GoogleTransaction()
	{
		
	}
	
	public GoogleTransaction(String jsonPurchaseInfo) throws JSONException
	{
		JSONObject jsonObj = new JSONObject(jsonPurchaseInfo);
		
		orderID = jsonObj.optString("orderId");
		
		// optString returns an empty string for a missing key, so a record without orderId falls
		// back to the purchase token as its order ID.
		if (orderID.length() == 0)
		{
			orderID = jsonObj.optString("purchaseToken");
		}
		
		productSKU = jsonObj.optString("productId");
		// optLong returns 0 when purchaseTime is absent, which yields a date at the Unix epoch
		// rather than an error.
		Long purchaseDateTimeStamp = jsonObj.optLong("purchaseTime");		
		purchaseDate = new Date(purchaseDateTimeStamp);		
		purchaseState = jsonObj.optInt("purchaseState");
		developerPayload = jsonObj.optString("developerPayload");
		purchaseToken = jsonObj.optString("purchaseToken");
		
		transactionData = jsonPurchaseInfo;
	}
	
	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	
	public String getProductSKU() {
		return productSKU;
	}

	public void setProductSKU(String productSKU) {
		this.productSKU = productSKU;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	
	public int getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}
	
	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}
	
	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}
	
	public String getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(String transactionData) {
		this.transactionData = transactionData;
	}

	public Date getExpirationDate()
	{
		// Any SKU other than the two listed keeps 0 days, so the expiration equals the purchase
		// date. A null productSKU throws NullPointerException here.
		int daysCount = 0;
		if (productSKU.equalsIgnoreCase("com.ixtevo.weride.1yearsubscription"))
		{
			daysCount = 365;
		}
		else
		if (productSKU.equalsIgnoreCase("com.ixtevo.weride.3monthssubscription_2.99"))
		{
			daysCount = 90;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(purchaseDate);
		
		// Adding days rolls over months and years. For example, a purchase on 15 November plus 90
		// days gives 13 February.
		calendar.add(Calendar.DAY_OF_MONTH, daysCount);
		
		return calendar.getTime();
	}
}
