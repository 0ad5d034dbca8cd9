/*
 * Holds the Activity and the app version string given at construction. There are no setters, so
 * both stay as passed.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

public class PublishingSDKAppInfo {
	private Activity mActivity;
	private String mAppVer;

	public PublishingSDKAppInfo(Activity activity, String appVer) {
		mActivity = activity;
		mAppVer = appVer;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getAppVer() {
		return mAppVer;
	}
}
