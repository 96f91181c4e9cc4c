package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing on the device. No Play store is here to take a
 * payment: the user owns nothing and a purchase is never completed. Only a test may mark an
 * item owned, through setOwnedForTest.
 */
public final class BillingStandIn {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private static final Set<String> owned = new HashSet<>();

	private BillingStandIn() {
	}

	/** The items the user owns. */
	public static synchronized List<String> getOwnedSkus() {
		return new ArrayList<>(owned);
	}

	/** The purchase screen's answer: already owned, or not bought. */
	public static synchronized int purchase(String sku) {
		return owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED;
	}

	/** For tests only. */
	public static synchronized void setOwnedForTest(String sku, boolean isOwned) {
		if (isOwned) owned.add(sku);
		else owned.remove(sku);
	}
}
