/*
 * Checks Subscription's JSON constructor and expiration rule: numeric type and state map to the
 * class's constants, the date is read as yyyy-MM-dd HH:mm:ss, an unreadable date leaves no
 * expiration, a missing State throws JSONException, and a 3-month purchase expires 90 days after
 * buying.
 */
package com.ixtevo.weride.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	@Test
	public void readsBackItsStoredJson() throws Exception {
		Subscription s = new Subscription("{\"ID\":7,\"SubscriptionType\":2,\"State\":1,"
				+ "\"ExpirationDate\":\"2027-03-01 10:20:30\",\"TransactionNumber\":\"GPA.1\"}");
		assertEquals(7, s.getID());
		// Type 2 reads as the 1-year constant and state 1 as pending.
		assertEquals(Subscription.kSubscriptionType1Year, s.getmSubscriptionType());
		assertEquals(Subscription.kSubscriptionStatePending, s.getmSubscriptionState());
		assertEquals("2027-03-01 10:20:30",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(s.getmExpirationDate()));
		assertEquals("GPA.1", s.getmTransactionNumber());
		// A missing TransactionData reads as an empty string.
		assertEquals("", s.getmTransactionData());
	}

	@Test
	public void unreadableDateLeavesNoExpiration() throws Exception {
		Subscription s = new Subscription("{\"ID\":1,\"SubscriptionType\":1,\"State\":2,\"ExpirationDate\":\"soon\"}");
		assertNull(s.getmExpirationDate());
	}

	@Test(expected = JSONException.class)
	public void missingStateIsRefused() throws Exception {
		new Subscription("{\"ID\":1,\"SubscriptionType\":1,\"ExpirationDate\":\"2027-03-01 10:20:30\"}");
	}

	@Test
	public void expirationFollowsTheProductBought() {
		Subscription s = new Subscription();
		s.setmSubscriptionType(Subscription.SKU_3MONTHS_SUBSCRIPTION.toUpperCase(Locale.US));
		Calendar bought = Calendar.getInstance();
		s.setmExpirationDateForPurchaseDate(bought.getTime());
		// The expected value is the purchase time plus 90 calendar days.
		bought.add(Calendar.DATE, 90);
		assertEquals(bought.getTime(), s.getmExpirationDate());
	}
}
