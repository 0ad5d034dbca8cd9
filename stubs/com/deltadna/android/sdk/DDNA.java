// Stand-in for the DeltaDNA Android SDK, which no reachable registry serves. Events go to the Android
// log under the "deltaDNA" tag in place of the collect server; engagements are answered here in place of
// the engage server.
package com.deltadna.android.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.listeners.EngageListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DDNA {
	protected static final String TAG = "deltaDNA";
	private static DDNA sInstance;

	private final Configuration mConfiguration;
	private final Settings mSettings = new Settings();
	private boolean mStarted = false;
	private String mUserId;
	private String mSessionId;

	public static class Configuration {
		final Application mApplication;
		final String mEnvironmentKey;
		final String mCollectUrl;
		final String mEngageUrl;

		public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
			mApplication = application;
			mEnvironmentKey = environmentKey;
			mCollectUrl = collectUrl;
			mEngageUrl = engageUrl;
		}

		// The client version, debug mode and upload rate are not used by this stand-in.
		public Configuration clientVersion(String clientVersion) {
			return this;
		}
	}

	public static class Settings {
		public void setDebugMode(boolean debugMode) {
		}

		public void setBackgroundEventUploadRepeatRateSeconds(int seconds) {
		}
	}

	private DDNA(Configuration configuration) {
		mConfiguration = configuration;
	}

	public static synchronized void initialise(Configuration configuration) {
		sInstance = new DDNA(configuration);
	}

	public static synchronized DDNA instance() {
		if (sInstance == null) {
			throw new NotInitialisedException();
		}
		return sInstance;
	}

	public Settings getSettings() {
		return mSettings;
	}

	/**
	 * Starts with a new session; the user id is made once and kept across launches.
	 */
	public void startSdk() {
		SharedPreferences prefs = mConfiguration.mApplication.getSharedPreferences("deltaDNA", Context.MODE_PRIVATE);
		mUserId = prefs.getString("userId", null);
		if (mUserId == null) {
			mUserId = UUID.randomUUID().toString();
			prefs.edit().putString("userId", mUserId).apply();
		}
		mStarted = true;
		newSession();
	}

	public void stopSdk() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void newSession() {
		mSessionId = UUID.randomUUID().toString();
	}

	public String getUserId() {
		return mUserId;
	}

	// No push registration here.
	public String getRegistrationId() {
		return null;
	}

	public void recordEvent(String eventName) {
		recordEvent(new Event(eventName));
	}

	public void recordEvent(Event event) {
		if (!mStarted) {
			Log.w(TAG, "SDK not started, dropped event " + event.mName);
			return;
		}
		try {
			JSONObject json = new JSONObject().put("eventName", event.mName).put("userID", mUserId).put("sessionID", mSessionId).put("eventParams", event.mParams.mJson);
			Log.i(TAG, mConfiguration.mCollectUrl + "/" + mConfiguration.mEnvironmentKey + " " + json);
		} catch (JSONException e) {
			Log.e(TAG, "Failed recording " + event.mName + ". Exception - " + e.getMessage());
		}
	}

	/**
	 * Answers with the request's decision point and parameters; without an engage URL it fails.
	 */
	public void requestEngagement(Engagement engagement, EngageListener<Engagement> listener) {
		// The listener is called here on the caller's thread, before requestEngagement returns,
		// while the real SDK answers only after a request to the engage server.
		if (mConfiguration.mEngageUrl == null || mConfiguration.mEngageUrl.isEmpty()) {
			listener.onError(new IllegalStateException("no engage URL"));
			return;
		}
		try {
			engagement.mJson = new JSONObject().put("decisionPoint", engagement.mDecisionPoint).put("parameters", engagement.mParams.mJson);
		} catch (JSONException e) {
			listener.onError(e);
			return;
		}
		listener.onCompleted(engagement);
	}
}
