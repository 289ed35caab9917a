/*
 * Checks the game activity against the shadowed platform and store libraries. It covers the layout
 * and first ad request, the expansion-file check, starting and stopping ad sessions, prices,
 * purchases and restores through AmazonListener, and the downloader's licence and retry paths.
 * Each test builds a fresh activity with start(), which runs the full setup lifecycle.
 */
package com.obvovel.curseofwerewolves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MainActivityTest extends GameTest {

	@Test
	public void startShowsGameAndRefreshesAdSession() throws Exception {
		MainActivity activity = start();
		// The content view's root carries the relative ID that onCreate passes to AdSystem as its
		// container.
		assertEquals(R.id.relative, shadowOf(activity).getContentView().getId());
		assertSame(activity, activity.adSystem.getListener());
		await(() -> !adServer.requests.isEmpty());
		// The first form posted is the session start command "ss", sent with the device ID that
		// GameTest set.
		assertEquals("ss", adServer.requests.get(0).get("cm"));
		assertEquals("device-1", adServer.requests.get(0).get("did"));
		// No expansion file exists yet, so onCreate shows the downloading text.
		assertEquals(activity.getString(R.string.text_downloading), status(activity));
	}

	@Test
	public void presentExpansionFileNeedsNoDownload() throws Exception {
		// The main expansion file for version code 1, placed where the downloader looks, so no
		// download service is started.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.obvovel.curseofwerewolves/main.1.com.obvovel.curseofwerewolves.obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		assertEquals("", status(start()));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startAndStopOpenAndCloseAdSessions() {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		// setup runs onStart, which the test expects to open Flurry and Tapjoy sessions with the
		// configured IDs.
		assertEquals("YOUR_FLURRY_APPID", FlurryAgent.sessionKey);
		assertEquals("YOUR_TAPJOY_APPID", TapjoyConnect.appId);
		game.pause().stop();
		// Pausing and then stopping ends the Flurry session.
		assertNull(FlurryAgent.sessionKey);
	}

	@Test
	public void itemDataFillsPrices() {
		MainActivity activity = start();
		Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : MainActivity.SKUS)
			items.put(sku, new Item(sku + " price"));
		// Each SKU fills one price field, in the order of SKUS.
		new AmazonListener(activity).onItemDataResponse(
				new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items));
		assertEquals("werewolves_fullgame price", activity.priceStandard);
		assertEquals("werewolves_ce_fullgame price", activity.priceFull);
		assertEquals("werewolves_ce_upg_fullgame price", activity.priceUpgrade);
		assertEquals("werewolves_fullgame_offer price", activity.priceStandardSale);
		assertEquals("werewolves_ce_upg_fullgame_offer price", activity.priceUpgradeFree);
	}

	@Test
	public void purchaseMarksSkuBoughtOnlyWhenStoreEntitlesIt() {
		MainActivity activity = start();
		activity.amazonBuy("werewolves_fullgame");
		// Idling lets the purchase request reach the store; nothing counts as bought until a
		// response arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isBought("werewolves_fullgame"));
		String requestId = activity.amazonPurchaseRequests.keySet().iterator().next();
		// ALREADY_ENTITLED counts as bought, but only for the SKU tied to this request ID.
		new AmazonListener(activity).onPurchaseResponse(new PurchaseResponse(requestId,
				PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null));
		assertTrue(activity.isBought("werewolves_fullgame"));
		assertFalse(activity.isBought("werewolves_ce_fullgame"));
	}

	@Test
	public void restoreMarksReceiptsBoughtAndKeepsThem() {
		MainActivity activity = start();
		AmazonListener store = new AmazonListener(activity);
		// A failed restore adds nothing.
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, null));
		assertFalse(activity.isBought("werewolves_ce_fullgame"));
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Set.of(new Receipt("werewolves_ce_fullgame"))));
		assertTrue(activity.isBought("werewolves_ce_fullgame"));
		// A new activity reads the SKU back from preferences, which shows the restore was saved.
		assertTrue(start().isBought("werewolves_ce_fullgame"));
	}

	@Test
	public void downloaderChecksLicenceOrRetriesByAlarm() throws Exception {
		start();
		// The expansion downloader service that onCreate started.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CowDownloaderService.class.getName(), service.getComponent().getClassName());
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		CowDownloaderService refused = Robolectric.buildService(CowDownloaderService.class, service).create().get();
		// Online, the licence check refuses, and the service stops without scheduling a retry.
		refused.onStartCommand(service, 0, 1);
		assertTrue(shadowOf(refused).isStoppedBySelf());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		// Offline, the service stops and schedules an alarm for CowAlarmReceiver, which starts the
		// same service again when it fires.
		network(false);
		CowDownloaderService offline = Robolectric.buildService(CowDownloaderService.class, service).create().get();
		offline.onStartCommand(service, 0, 2);
		assertTrue(shadowOf(offline).isStoppedBySelf());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(CowAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service.getComponent(), shadowOf(app).getNextStartedService().getComponent());
	}
}
