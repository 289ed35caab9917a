/* Stand-in for Tapjoy's connect call, an ad service that is not rebuilt:
 * it only keeps the app id it connected with. */
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {
	public static String appId = null;

	/**
	 * Makes no network call to Tapjoy; it only stores the id.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		TapjoyConnect.appId = appId;
	}
}
