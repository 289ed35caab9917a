/* Stand-in for Google Play's expansion file download service with its licence check (a device and
 * licence service, not rebuilt). With no network it sets an alarm for the app's alarm receiver and stops;
 * with one it asks the licence server's stand-in, which refuses every request, and stops. */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			Intent retry = new Intent().setClassName(this, getAlarmReceiverClassName());
			PendingIntent pending = PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 60 * 1000, pending);
		} else if (!licensed(getPublicKey(), getSALT())) {
			Log.w("DownloaderService", "Licence check refused: no expansion file is downloaded");
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	// the licence server's stand-in: it refuses every request
	private static boolean licensed(String publicKey, byte[] salt) {
		// Always refuses, unlike the library's service, which checks the licence with Google Play
		// and then downloads the expansion files.
		return false;
	}
}
