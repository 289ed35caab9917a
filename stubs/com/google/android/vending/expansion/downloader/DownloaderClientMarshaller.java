/* Stand-in for Google Play's expansion file downloader library (a device service, not rebuilt):
 * starts the download service when the main expansion file is not in the obb folder. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main."
				+ versionCode + "." + packageName + ".obb");
		// Only whether the main obb file exists is checked here; the library also checks the
		// file's size.
		if (obb.exists())
			return NO_DOWNLOAD_REQUIRED;
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}
}
