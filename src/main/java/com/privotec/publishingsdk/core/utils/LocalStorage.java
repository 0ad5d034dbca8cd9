/*
 * Reads and writes booleans in one private SharedPreferences file. setBoolean uses apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a read right after
 * the set already sees the new value.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in the app's SharedPreferences, so that they last across launches.
 */
public class LocalStorage {
	private SharedPreferences mPreferences;

	public LocalStorage(Context context) {
		mPreferences = context.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}
}
