/*
 * Asks the server to record a pending subscription of a given type for a user. processJSON builds
 * a Subscription from the reply and reports success only when the reply carries a non-empty ID.
 */
package com.ixtevo.weride.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.obj.Subscription;

public class SyncHandlerInsertPendingSubscription extends SyncHandlerAuth {
	/**
	 * Left null if setUserID is never called; Jackson's ObjectNode.put stores a null String as a
	 * JSON null.
	 */
	private String userID = null;
	/**
	 * Sent as -1 unless setSubscriptionType is called first.
	 */
	private int subscriptionType = -1;
	/**
	 * Null until processJSON runs, then a fresh Subscription on every call, even a failed one.
	 */
	private Subscription mSubscription = null;

	public SyncHandlerInsertPendingSubscription(Context ctx, SyncHandlerDelegate delegate) {
		super(ctx, delegate);
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public Subscription getSubscription() {
		return mSubscription;
	}

	@Override
	protected String getMethod() {
		return "/insert_pending_subscription";
	}

	@Override
	protected void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		super.fillRequestParams(mapper, data);

		data.put("UserID", userID);
		data.put("Type", subscriptionType);
	}

	@Override
	protected boolean processJSON(JsonNode data) {
		boolean ret_ok = false;
		// Created before the ID check, so after a reply without an ID getSubscription returns an
		// empty Subscription rather than null.
		mSubscription = new Subscription();

		String subscriptionID = stringFromJSON("ID", data);
		// An empty ID counts as failure; none of the other fields are read and false is returned.
		if (subscriptionID.length() > 0) {
			// The ID arrives as a string and must be a decimal integer, e.g. "42" becomes 42;
			// Integer.parseInt throws NumberFormatException for anything else.
			mSubscription.setID(Integer.parseInt(subscriptionID));
			mSubscription.setmSubscriptionType(intFromJSON("SubscriptionType", data, 0));
			mSubscription.setmSubscriptionState(intFromJSON("State", data, 0));
			mSubscription.setmExpirationDate(dateTimeFromJSON("ExpirationDate", data));
			mSubscription.setmTransactionNumber(stringFromJSON("TransactionNumber", data));
			mSubscription.setmTransactionData(stringFromJSON("TransactionData", data));

			ret_ok = true;
		}

		return ret_ok;
	}
}
