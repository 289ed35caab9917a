/*
 * Gathers device facts into static fields when Init is called: network country and operator from
 * the telephony service, the ANDROID_ID secure setting, app version name and code, the Wi-Fi MAC
 * address, the default locale, and the network provider's last known location. Until Init runs,
 * every field keeps its empty or zero default. A field that a step fails to fill keeps whatever it
 * held before.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

// what AdSystem tells the ads server about this device
public class Device {
	public static String NETWORK_COUNTRY_ISO = "";
	public static String OPERATOR_NAME = "";
	public static String ANDROID_ID = "";
	public static String APP_VERSION = "";
	public static int APP_CODE = 0;
	public static String WIFI_ADDRESS = "";
	public static String LOCALE_COUNTRY = "";
	public static String LOCALE_LANG = "";
	public static double LATITUDE = 0;
	public static double LONGITUDE = 0;

	public static void Init(Activity activity, Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
		OPERATOR_NAME = tm.getNetworkOperatorName();
		ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing package entry leaves APP_VERSION and APP_CODE unchanged instead of stopping
		// Init.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			APP_VERSION = info.versionName;
			APP_CODE = info.versionCode;
		} catch (Exception e) {
		}
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WIFI_ADDRESS = wifi.getConnectionInfo().getMacAddress();
		Locale locale = Locale.getDefault();
		LOCALE_COUNTRY = locale.getCountry();
		LOCALE_LANG = locale.getLanguage();
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no cached fix, latitude and longitude keep their previous values, which are 0
			// on a first call.
			if (location != null) {
				LATITUDE = location.getLatitude();
				LONGITUDE = location.getLongitude();
			}
		} catch (Exception e) {
			// no location permission
		}
	}
}
