package com.android.vending.billing;

/** Test-only switch of the store stand-in: purchases are paid while set (StoreStandIn.paid). */
public final class StorePaidForTests {

	private StorePaidForTests() {
	}

	public static void set(boolean paid) {
		StoreStandIn.paid = paid;
	}
}
