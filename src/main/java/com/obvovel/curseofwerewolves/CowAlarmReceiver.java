/*
 * When the downloader's alarm fires, this restarts the expansion-file download service, if the
 * library finds a download is still needed.
 */
package com.obvovel.curseofwerewolves;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CowAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    CowDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged, and no download is started.
            e.printStackTrace();
        }
    }
}
