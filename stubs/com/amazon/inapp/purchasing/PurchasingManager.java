/* Stand-in for Amazon in-app purchasing (a billing service, not rebuilt). It answers the registered
 * observer later on the main thread and never as paid: item data FAILED, a purchase FAILED, purchase
 * updates SUCCESSFUL with no receipts. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;

/**
 * Unlike Amazon's service, which sends requests to the Appstore, every request here fails or finds
 * nothing, and the answer reaches the observer later on the main thread.
 */
public final class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static int lastRequestId = 0;

	public static void registerObserver(BasePurchasingObserver observer) {
		PurchasingManager.observer = observer;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		answer(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.FAILED, null), null, null);
		return newRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = newRequestId();
		answer(null, new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null), null);
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest() {
		answer(null, null, new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet()));
		return newRequestId();
	}

	private static synchronized String newRequestId() {
		return Integer.toString(++lastRequestId);
	}

	private static void answer(final ItemDataResponse items, final PurchaseResponse purchase,
			final PurchaseUpdatesResponse updates) {
		final BasePurchasingObserver to = observer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (items != null)
					to.onItemDataResponse(items);
				if (purchase != null)
					to.onPurchaseResponse(purchase);
				if (updates != null)
					to.onPurchaseUpdatesResponse(updates);
			}
		});
	}
}
