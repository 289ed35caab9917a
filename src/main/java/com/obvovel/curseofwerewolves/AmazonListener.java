/*
 * Passes Amazon in-app purchasing callbacks to MainActivity, which it holds for its lifetime.
 * Item-data responses fill the activity's price fields. Purchase responses and purchase-update
 * (restore) responses grant SKUs through amazonBought. Both of those callbacks then end with
 * amazonOnFinishedContact, whatever their status. The activity must keep the SKU of each pending
 * request, because an already-entitled response carries only the request id.
 */
package com.obvovel.curseofwerewolves;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;
import java.util.Set;

public class AmazonListener extends BasePurchasingObserver {

	private MainActivity activity = null;

	/**
	 * The superclass gets the application context rather than the activity, and the activity
	 * reference is kept only for calling back.
	 */
	public AmazonListener(MainActivity activity) {
		super(activity.getApplicationContext());
		this.activity = activity;
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		final ItemDataRequestStatus status = itemDataResponse
				.getItemDataRequestStatus();

		// Process based on return status
		if (status == ItemDataRequestStatus.SUCCESSFUL
				|| status == ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {

			final Map<String, Item> itemData = itemDataResponse.getItemData();

			// Each price is read from the item whose SKU equals the given string. Any other
			// statuses leave the activity's price fields unchanged.
			activity.priceStandard = itemData.get("werewolves_fullgame")
					.getPrice();
			activity.priceFull = itemData.get("werewolves_ce_fullgame")
					.getPrice();
			activity.priceUpgrade = itemData.get("werewolves_ce_upg_fullgame")
					.getPrice();

			activity.priceStandardSale = itemData.get(
					"werewolves_fullgame_offer").getPrice();
			activity.priceUpgradeFree = itemData.get(
					"werewolves_ce_upg_fullgame_offer").getPrice();
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

		final PurchaseRequestStatus status = purchaseResponse
				.getPurchaseRequestStatus();

		if (status == PurchaseRequestStatus.SUCCESSFUL) {
			// The second argument is true for a purchase made now. The restore path passes false
			// for the same call.
			activity.amazonBought(purchaseResponse.getReceipt().getSku(), true);
		}
		// Already owned: look up the SKU of the pending request and grant it again
		else if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
			String requestId = purchaseResponse.getRequestId();
			String sku = activity.getAmazonPurchaseRequestSku(requestId);
			activity.amazonBought(sku, true);
			// The pending request record is dropped only after its SKU has been read and granted.
			activity.removeAmazonPurchaseRequest(requestId);
		}

		// This runs for every status, including failed or invalid purchases, so the activity
		// always learns that the contact ended.
		activity.amazonOnFinishedContact();
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		final PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse
				.getPurchaseUpdatesRequestStatus();

		if (status == PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
			for (final Receipt r : receipts) {
				String sku = r.getSku();
				// Every receipt is granted with false, marking it as restored rather than newly
				// bought. An empty set grants nothing but is still reported as restored.
				activity.amazonBought(sku, false);
			}
			activity.amazonRestoredPurchases();
		} else {
			// Any non-successful status is reported as a restore failure.
			activity.amazonRestorePurchasesFailed();
		}

		activity.amazonOnFinishedContact();
	}
}
