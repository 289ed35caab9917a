/*
 * Loads every AdDataKeys value from the activity's own preferences file at construction and reads
 * absent ones as empty strings. The getters and setters then work on the map only, under the
 * instance lock.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

// AdSystem's stored values: kept in memory, written to the activity's preferences by Save()
public class AdData {
	private SharedPreferences preferences;
	private HashMap<AdDataKeys, String> values = new HashMap<AdDataKeys, String>();

	public AdData(Activity activity) {
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
		for (AdDataKeys key : AdDataKeys.values())
			values.put(key, preferences.getString(key.toString(), ""));
	}

	public synchronized String getString(AdDataKeys key) {
		return values.get(key);
	}

	public synchronized void putString(AdDataKeys key, String value) {
		values.put(key, value);
	}

	/**
	 * Only an empty current value is replaced: a stored "" becomes value, while a stored "x" is
	 * returned unchanged.
	 */
	public synchronized String getStringPutIfEmpty(AdDataKeys key, String value) {
		if (values.get(key).length() == 0)
			values.put(key, value);
		return values.get(key);
	}

	public synchronized void Save() {
		SharedPreferences.Editor editor = preferences.edit();
		// Every key is written, including ones that never changed, and commit writes synchronously
		// before Save returns.
		for (AdDataKeys key : AdDataKeys.values())
			editor.putString(key.toString(), values.get(key));
		editor.commit();
	}
}
