/* Stand-in for Flurry's analytics agent, an ad and analytics service that is not rebuilt:
 * it only keeps whether a session is open and with which key. */
package com.flurry.android;

import android.content.Context;

/**
 * Sends no analytics, unlike Flurry's agent; only the session key is kept.
 */
public final class FlurryAgent {
	/** the key of the open session, null when none is open */
	public static String sessionKey = null;

	public static void onStartSession(Context context, String key) {
		sessionKey = key;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}
}
