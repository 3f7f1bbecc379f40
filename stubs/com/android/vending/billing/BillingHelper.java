/*
 * Stand-in for the in-app billing library (com.android.vending.billing), which cannot be had
 * here. Nothing is ever bought: every product reads as unpaid, unless a test sets a purchase
 * with setPurchasedForTest. Only the members the app calls are present.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

	private static final Set<String> sPurchased = new HashSet<String>();

	public static boolean isPurcharsed(Context context, String sku) {
		return sPurchased.contains(sku);
	}

	public static boolean isAwesome(Context context, String sku) {
		return sPurchased.contains(sku);
	}

	/** Would ask the store again for the purchase of sku; there is no store here. */
	public static void recheckPurchase(Context context, String sku) {
	}

	/**
	 * Test-only: marks sku as bought (or not). No app code calls this.
	 */
	public static void setPurchasedForTest(String sku, boolean purchased) {
		if (purchased) {
			sPurchased.add(sku);
		} else {
			sPurchased.remove(sku);
		}
	}
}
