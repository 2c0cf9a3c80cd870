/*
 * Stands in for the store's in-app billing service (the Play Store purchase flow), which no
 * registry reachable here serves. A purchase asks the store whether the user paid: this
 * stand-in's store never takes a payment, so it answers unpaid, unless a test's own call to
 * setPaid(true) says the user paid. It holds no key and grants nothing by itself.
 */
package com.android.vending.billing;

public class BillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static boolean paid = false;

	/** Only tests call this, to stand for a user who completes the payment. */
	public static void setPaid(boolean userPays) {
		paid = userPays;
	}

	/** Buys one item; RESULT_OK only when the purchase was paid. */
	public static int purchase(String sku) {
		return paid ? RESULT_OK : RESULT_USER_CANCELED;
	}
}
