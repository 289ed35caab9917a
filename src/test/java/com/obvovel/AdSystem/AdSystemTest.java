/*
 * Drives AdSystem end to end against the local ads server that GameTest starts. It covers the
 * config checks, restoring a saved offer, the session refresh with invite points, refusal of
 * unsigned or older answers, invite errors, DLC downloads from mirrors with CRC checks, and the
 * custom interstitial overlay. The tests wait for AdSystem's worker threads through await and
 * settle, and record captures the listener callbacks in order.
 */
package com.obvovel.AdSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.obvovel.curseofwerewolves.GameTest;
import com.obvovel.curseofwerewolves.MainActivity;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

public class AdSystemTest extends GameTest {

	private SharedPreferences stored() {
		// This is the file that getPreferences uses for MainActivity, because that file is named
		// after the activity class.
		return app.getSharedPreferences("MainActivity", 0);
	}

	/** the activity's AdSystem once its first session refresh, with the DLC index, has settled */
	private AdSystem started(MainActivity activity) throws Exception {
		AdSystem adSystem = AdSystem.GetAdSystem(activity, activity, null, null);
		// A non-empty DLC_DATA shows that the index answer has arrived, and settle then lets any
		// request still running finish.
		await(() -> !adSystem.valueStorage.getString(AdDataKeys.DLC_DATA).isEmpty());
		settle();
		return adSystem;
	}

	private static String signed(String json) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		// Signs the JSON the way the server does: a hex SHA1 of the salt plus the JSON, appended
		// to the JSON after "&".
		return json + "&" + AdSystem.asHex(sha1.digest(("RESPONSE_SALT_PLACEHOLDER" + json).getBytes()));
	}

	/** the last callback of a download, once it has ended */
	private static String finished(List<String> calls) throws Exception {
		await(() -> calls.stream().anyMatch(call -> call.startsWith("PackageDone") || call.startsWith("PackageFail")));
		// The list only grows, so once a Done or Fail entry appears, the last entry is that
		// closing callback, provided nothing else arrives after it.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void setUpNeedsWholeConfigAndRestoresRunningOffer() throws Exception {
		MainActivity bare = Robolectric.buildActivity(MainActivity.class).get();
		HashMap<AdConfigKey, String> config = new HashMap<AdConfigKey, String>();
		config.put(AdConfigKey.OBVOVEL_APPID, "1");
		config.put(AdConfigKey.TAPJOY_APPID, "2");
		config.put(AdConfigKey.TAPJOY_SECRETKEY, "3");
		// Without the Flurry app ID, the config is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> AdSystem.GetAdSystem(bare, bare, config, null));

		network(false);
		long now = System.currentTimeMillis();
		// A 30-minute offer saved 10 minutes and 5 seconds ago; with the network off, it can only
		// be restored from preferences.
		stored().edit().putString("OFFER_ID", "7").putString("OFFER_TIME_LEFT", "30")
				.putString("OFFER_TIME_SAVE", Long.toString(now - 10 * 60 * 1000 - 5000)).commit();
		AdSystem running = AdSystem.GetAdSystem(start(), null, null, null);
		assertEquals(7, running.OfferID);
		// 30 minus the 10 whole minutes that elapsed gives 20, so the extra 5 seconds are dropped.
		assertEquals(20, running.OfferTimeLeft);

		newAdSystem();
		// A save 31 minutes ago is past the 30 minutes left, so the offer is cleared to zero.
		stored().edit().putString("OFFER_TIME_SAVE", Long.toString(now - 31 * 60 * 1000)).commit();
		AdSystem expired = AdSystem.GetAdSystem(start(), null, null, null);
		assertEquals(0, expired.OfferID);
		assertEquals(0, expired.OfferTimeLeft);
	}

	@Test
	public void refreshStoresAnswerAndAwardsInvitePointsOnce() throws Exception {
		// Sets the network country to "cn", which the test expects IsChina to report as true.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("cn");
		MainActivity activity = start();
		AdSystem adSystem = started(activity);
		// 1001 is the first session ID the server hands out, and it also serves as this device's
		// invite code.
		assertEquals(1001, adSystem.getInvite());
		assertTrue(adSystem.IsChina());
		assertEquals("http://ads-server.example/UDS/dlc/", adSystem.valueStorage.getString(AdDataKeys.DLC_PRIMARY));
		assertEquals("Obvovel", stored().getString("FEATURE", null));
		assertEquals("60", stored().getString("REFRESH", null));
		assertEquals(120, adSystem.OfferTimeLeft);

		// A second device posts this device's code straight to the server, which credits both
		// accounts with the invite points.
		HttpURLConnection secondDevice = (HttpURLConnection) new URL("http://ads-server.example/UDS/update_hd.php")
				.openConnection();
		secondDevice.setDoOutput(true);
		try (OutputStream out = secondDevice.getOutputStream()) {
			out.write("cm=useInvite&did=device-2&code=1001".getBytes());
		}
		assertTrue(new String(secondDevice.getInputStream().readAllBytes()).contains("\"error\":0"));
		adSystem.setLanguage("de");
		adSystem.setExtras("level", "3");
		// The next refresh brings the invite points, which should total 25 in preferences. The
		// request after that acknowledges them as spend and carries the language and extra set
		// above.
		adSystem.Resume();
		await(() -> stored().getInt("points", 0) == 25);
		settle();
		Map<String, String> acknowledgement = adServer.requests.get(adServer.requests.size() - 1);
		assertEquals("25", acknowledgement.get("spend"));
		assertEquals("de", acknowledgement.get("lang"));
		assertEquals("3", acknowledgement.get("level"));
		assertEquals(25, stored().getInt("points", 0));

		assertFalse(adSystem.IsAmazonStore() || adSystem.IsKindleFire());
		assertEquals("YOUR_TAPJOY_APPID", adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID));
		// A config value that is not a number reads as 0 through getConfigKeyInt.
		assertEquals(Integer.valueOf(0), adSystem.getConfigKeyInt(AdConfigKey.TAPJOY_APPID));
	}

	@Test
	public void forgedOrStaleAnswersChangeNothing() throws Exception {
		AdSystem adSystem = started(start());
		long stamp = Long.parseLong(adSystem.valueStorage.getString(AdDataKeys.STAMP));
		// The first answer's signature does not match and the second has an older Stamp, so
		// neither may change the banner.
		adSystem.ServerResponce(0, "{\"Stamp\":" + (stamp + 1) + ",\"Banner\":\"Forged\"}&0123");
		adSystem.ServerResponce(0, signed("{\"Stamp\":" + (stamp - 1) + ",\"Banner\":\"Stale\"}"));
		assertEquals("Millennial", adSystem.valueStorage.getString(AdDataKeys.BANNER));
		adSystem.ServerResponce(0, signed("{\"Stamp\":" + (stamp + 1) + ",\"Banner\":\"Newer\"}"));
		// A correctly signed answer with a higher Stamp is applied.
		assertEquals("Newer", adSystem.valueStorage.getString(AdDataKeys.BANNER));
	}

	@Test
	public void ownOrUnknownInviteCodeIsRefused() throws Exception {
		MainActivity activity = start();
		AdSystem adSystem = started(activity);
		// The code is the device's own session ID; the server refuses it, and its message becomes
		// the status text.
		adSystem.useInvite(Integer.toString(adSystem.getInvite()));
		await(() -> status(activity).equals("You cannot use your own invite code"));
		settle();
		adSystem.useInvite("4242");
		await(() -> status(activity).equals("Unknown invite code 4242"));
	}

	@Test
	public void changedDlcVersionFetchesIndexAndPackagesDownloadFromMirrors() throws Exception {
		MainActivity activity = start();
		AdSystem adSystem = started(activity);
		List<String> calls = record(adSystem, activity);
		// The file the server serves from its levels subfolder, used to compare the download byte
		// for byte.
		byte[] content = Files.readAllBytes(new File("stubs/adserver/dlc/levels/pack1.dat").toPath());
		File file = new File(activity.getExternalFilesDir("dlc"), "pack1.dat");

		int id = adSystem.getPackage("pack1.dat");
		assertEquals("PackageDone[" + id + ", " + file + "]", finished(calls));
		// The last progress call carries the full length of the file.
		assertTrue(calls.contains("PackageProgress[" + id + ", " + content.length + "]"));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));

		file.delete();
		// The primary mirror now answers 404, so the download can only succeed by falling back to
		// another mirror.
		adSystem.valueStorage.putString(AdDataKeys.DLC_PRIMARY, "http://ads-server.example/UDS/missing/");
		calls.clear();
		id = adSystem.getPackage("pack1.dat");
		assertEquals("PackageDone[" + id + ", " + file + "]", finished(calls));

		// An index CRC that does not match the served file makes every mirror fail, and the
		// written file is deleted.
		adSystem.valueStorage.putString(AdDataKeys.DLC_DATA, "{\"pack1.dat\":\"1234abcd#levels\"}");
		calls.clear();
		id = adSystem.getPackage("pack1.dat");
		assertTrue(finished(calls).startsWith("PackageFail[" + id + ", CRC mismatch"));
		assertFalse(file.exists());
	}

	@Test
	public void customInterstitialShowsFeatureUntilInstallOrBack() throws Exception {
		// Offline and with no feature loaded, the interstitial fails at once.
		network(false);
		MainActivity activity = start();
		AdSystem adSystem = AdSystem.GetAdSystem(activity, null, null, null);
		List<String> calls = record(adSystem, activity);
		adSystem.ShowCustomInterstitial();
		assertEquals("[CustomInterstitialFail[]]", calls.toString());

		network(true);
		adSystem.Resume();
		started(activity);
		ViewGroup root = activity.findViewById(com.obvovel.curseofwerewolves.R.id.relative);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image, no bitmap
		File cached = new File(activity.getExternalFilesDir("ads"), "feature.png");
		Files.write(cached.toPath(), new byte[20 * 1000]); // a fresh cached file that is no image
		adSystem.ShowCustomInterstitial();
		settle();
		// A cached file that cannot be decoded as an image shows no overlay.
		assertNull(root.findViewById(123456));
		// With the cache gone, the image is fetched again and the overlay appears.
		cached.delete();
		adSystem.ShowCustomInterstitial();
		await(() -> root.findViewById(123456) != null);
		ViewGroup overlay = root.findViewById(123456);
		assertEquals("Play our next game", ((TextView) overlay.getChildAt(1)).getText().toString());
		ViewGroup buttons = (ViewGroup) overlay.getChildAt(2);
		assertEquals("Install", ((Button) buttons.getChildAt(0)).getText().toString());
		// Install closes the overlay and opens the store page for the feature link.
		buttons.getChildAt(0).performClick();
		assertNull(root.findViewById(123456));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.obvovel.nextgame&referrer=curseofwerewolves", view.getDataString());

		adSystem.ShowCustomInterstitial();
		await(() -> root.findViewById(123456) != null);
		// Back closes the overlay through onBackButton, and the activity stays open.
		activity.onBackPressed();
		assertNull(root.findViewById(123456));
		assertFalse(activity.isFinishing());
	}
}
