/*
 * Carries a single runtime string, the gld version, fixed at construction.
 */
package com.privotec.publishingsdk.core;

public class RuntimeConfig {
	private String mGldVersion;

	public RuntimeConfig(String gldVersion) {
		mGldVersion = gldVersion;
	}

	public String getGldVersion() {
		return mGldVersion;
	}
}
