/*
 * Lazily created, process-wide singleton holding the current RuntimeConfig. getRuntimeConfig gives
 * null until setRuntimeConfig has been called.
 */
package com.privotec.publishingsdk.core;

public class ServiceManager {
	private static ServiceManager sInstance;

	private RuntimeConfig mRuntimeConfig;

	public static synchronized ServiceManager instance() {
		if (sInstance == null) {
			sInstance = new ServiceManager();
		}
		return sInstance;
	}

	public RuntimeConfig getRuntimeConfig() {
		return mRuntimeConfig;
	}

	public void setRuntimeConfig(RuntimeConfig runtimeConfig) {
		mRuntimeConfig = runtimeConfig;
	}
}
