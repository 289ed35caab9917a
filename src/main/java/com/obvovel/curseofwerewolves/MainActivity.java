/*
 * Game activity that connects the ad library and the Amazon in-app store to the Android lifecycle.
 * onCreate builds the AdSystem from the config map and registers an AmazonListener, which calls
 * back into the amazon* methods. Every resume asks the store again for prices and past purchases.
 * Bought SKUs live in a set mirrored to the "bought" string set in the activity's preferences. Ad
 * callbacks can arrive on worker threads, so they update the status line through showStatus.
 */
package com.obvovel.curseofwerewolves;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.obvovel.AdSystem.ADSERVICES;
import com.obvovel.AdSystem.AdConfigKey;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.AdSystemListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends Activity implements AdSystemListener {

	// the SKUs whose prices AmazonListener reads
	static final String[] SKUS = { "werewolves_fullgame", "werewolves_ce_fullgame", "werewolves_ce_upg_fullgame",
			"werewolves_fullgame_offer", "werewolves_ce_upg_fullgame_offer" };

	public String priceStandard = "";
	public String priceFull = "";
	public String priceUpgrade = "";
	public String priceStandardSale = "";
	public String priceUpgradeFree = "";

	AdSystem adSystem;
	private TextView statusText;
	private ProgressBar progressBar;
	private SharedPreferences preferences;
	private final Set<String> bought = new HashSet<String>();
	/**
	 * Maps a store request ID to the SKU being bought. amazonBuy fills it and
	 * removeAmazonPurchaseRequest clears an entry.
	 */
	final HashMap<String, String> amazonPurchaseRequests = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		statusText = (TextView) findViewById(R.id.statusText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		preferences = getPreferences(MODE_PRIVATE);
		bought.addAll(preferences.getStringSet("bought", new HashSet<String>()));

		HashMap<AdConfigKey, String> config = new HashMap<AdConfigKey, String>();
		config.put(AdConfigKey.OBVOVEL_APPID, "YOUR_OBVOVEL_APPID");
		config.put(AdConfigKey.TAPJOY_APPID, "YOUR_TAPJOY_APPID");
		config.put(AdConfigKey.TAPJOY_SECRETKEY, "YOUR_TAPJOY_SECRETKEY");
		config.put(AdConfigKey.FLURRY_APPID, "YOUR_FLURRY_APPID");
		adSystem = AdSystem.GetAdSystem(this, this, config, (ViewGroup) findViewById(R.id.relative));
		adSystem.setListener(this);
		PurchasingManager.registerObserver(new AmazonListener(this));

		try {
			// Any result other than NO_DOWNLOAD_REQUIRED means CowDownloaderService is fetching
			// the expansion file, and the status says so. When the file is already present, the
			// status stays empty.
			if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(),
					CowDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				statusText.setText(R.string.text_downloading);
		} catch (NameNotFoundException e) {
			Log.e("MainActivity", "Cannot check the expansion files", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		adSystem.onStart();
	}

	@Override
	protected void onStop() {
		// The ad session stops before the activity does, the reverse of the order in onStart.
		adSystem.onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adSystem.Resume();
		// Prices and purchase updates are requested on every resume. The progress bar stays
		// visible until amazonOnFinishedContact hides it.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(SKUS)));
		progressBar.setVisibility(View.VISIBLE);
		PurchasingManager.initiatePurchaseUpdatesRequest();
	}

	@Override
	protected void onPause() {
		adSystem.Pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The ad library sees the back press first; a true result means it used the press, for
		// example to close its overlay, and the activity stays open.
		if (!adSystem.onBackButton())
			super.onBackPressed();
	}

	// store purchases (AmazonListener)

	public void amazonBuy(String sku) {
		progressBar.setVisibility(View.VISIBLE);
		// initiatePurchaseRequest returns the request ID that the later response carries, and that
		// ID is used to find which SKU was bought.
		amazonPurchaseRequests.put(PurchasingManager.initiatePurchaseRequest(sku), sku);
	}

	public String getAmazonPurchaseRequestSku(String requestId) {
		return amazonPurchaseRequests.get(requestId);
	}

	public void removeAmazonPurchaseRequest(String requestId) {
		amazonPurchaseRequests.remove(requestId);
	}

	/**
	 * With save false, the SKU stays only in memory until a later saveBought, such as the one
	 * amazonRestoredPurchases makes.
	 */
	public void amazonBought(String sku, boolean save) {
		bought.add(sku);
		if (save)
			saveBought();
	}

	public boolean isBought(String sku) {
		return bought.contains(sku);
	}

	public void amazonRestoredPurchases() {
		saveBought();
	}

	public void amazonRestorePurchasesFailed() {
		Log.w("MainActivity", "Restoring purchases failed");
	}

	public void amazonOnFinishedContact() {
		progressBar.setVisibility(View.GONE);
	}

	private void saveBought() {
		preferences.edit().putStringSet("bought", new HashSet<String>(bought)).commit();
	}

	// AdSystemListener: called on the library's threads

	public synchronized void AdSystemPoints(ADSERVICES service, int points) {
		// The method is synchronized, so two awards in a row each read the previous total: 10 and
		// then 15 gives 25.
		preferences.edit().putInt("points", preferences.getInt("points", 0) + points).commit();
	}

	public void onShowAdScreen() {
	}

	public void onDismissAdScreen() {
	}

	public void inviteResponce(String message, int error, int points) {
		showStatus(message, false);
	}

	/**
	 * The byte count is ignored; every progress call only shows the downloading text with a busy
	 * bar.
	 */
	public void PackageProgress(int ID, int bytes) {
		showStatus(getString(R.string.text_downloading), true);
	}

	public void PackageDone(int ID, String path) {
		showStatus("", false);
	}

	public void PackageFail(int ID, String error) {
		showStatus(error, false);
	}

	public void CustomInterstitialFail() {
	}

	public boolean canShowInterstitial() {
		// Interstitials are refused once the activity is finishing.
		return !isFinishing();
	}

	/**
	 * Listener callbacks can come from worker threads, so the view changes are posted to the UI
	 * thread.
	 */
	private void showStatus(final String text, final boolean busy) {
		runOnUiThread(new Runnable() {
			public void run() {
				statusText.setText(text);
				progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
			}
		});
	}
}
