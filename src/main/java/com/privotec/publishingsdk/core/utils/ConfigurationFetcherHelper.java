/*
 * Gives typed reads from a String-to-Object config map held by reference. A missing key or a value
 * of the wrong type falls back to the default. getHelper wraps a nested map the same way.
 */
package com.privotec.publishingsdk.core.utils;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationFetcherHelper {
	private Map<String, Object> mConfig;

	public ConfigurationFetcherHelper(Map<String, Object> config) {
		mConfig = config;
	}

	public boolean getBool(String key, boolean defaultValue) {
		Object value = mConfig.get(key);
		return (value instanceof Boolean) ? (Boolean) value : defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		Object value = mConfig.get(key);
		// Any Number is cut down by intValue, so 2.9 gives 2 and a Long outside the int range
		// wraps.
		return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
	}

	public String getString(String key) {
		Object value = mConfig.get(key);
		// Any non-null value is turned into a string, so the Integer 100 gives "100". A missing
		// key gives null.
		return (value != null) ? value.toString() : null;
	}

	/**
	 * The nested section under key; an empty one when it is missing.
	 */
	@SuppressWarnings("unchecked")
	public ConfigurationFetcherHelper getHelper(String key) {
		Object value = mConfig.get(key);
		return new ConfigurationFetcherHelper((value instanceof Map) ? (Map<String, Object>) value : new HashMap<String, Object>());
	}
}
