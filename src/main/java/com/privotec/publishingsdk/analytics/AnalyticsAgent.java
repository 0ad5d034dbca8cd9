/*
 * Base for analytics agents. It holds the app info, the config map, the event store and the
 * delegate, and it registers itself with the lifecycle manager when constructed. Backend work is
 * left to the agent... hooks of subclasses. Every event logged before endStoredMode() is queued in
 * the StorageManager under getName(). endStoredMode() then replays those events in order through
 * logEvent, which at that point calls agentModifyParams and agentLogEvent. mKey is set only by
 * configure(), so subclass code that reads it must run after configure.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Map;

import org.json.JSONObject;

public abstract class AnalyticsAgent {
	protected static final String TAG = AnalyticsAgent.class.getSimpleName();

	protected PublishingSDKAppInfo mAppInfo;
	protected ConfigurationFetcherHelper mConfig;
	protected StorageManager mStorageManager;
	protected AnalyticsDelegate mDelegate;
	protected String mKey;
	protected boolean mEnabled = false;
	// Events are kept in the storage manager from construction until endStoredMode().
	private boolean mStoredMode = true;

	public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
		mAppInfo = appInfo;
		mConfig = new ConfigurationFetcherHelper(config);
		mStorageManager = storageManager;
		mDelegate = delegate;
		// registerAgent keeps this reference, so from here on every activity callback of that
		// manager reaches this agent. The config map is wrapped by reference, not copied.
		appLifeCycleMgr.registerAgent(this);
	}

	public boolean configure(boolean isEnabled) {
		mEnabled = isEnabled;
		// The key comes from the nested section named by getServiceParamKey(). If that section is
		// missing, getHelper gives an empty section, so mKey becomes null. The same happens when
		// the section has no "key", and agentConfigure then sees the null.
		mKey = mConfig.getHelper(getServiceParamKey()).getString("key");
		return agentConfigure(isEnabled);
	}

	public boolean logEvent(String eventName, JSONObject params) {
		// In stored mode the raw params are queued unmodified and the call reports success without
		// reaching the subclass.
		if (mStoredMode) {
			Log.v(TAG, getName() + " stored event - " + eventName);
			mStorageManager.storeEvent(getName(), eventName, params);
			return true;
		}
		// After stored mode the params pass through agentModifyParams first, and logEvent returns
		// whatever agentLogEvent returns.
		return agentLogEvent(eventName, agentModifyParams(eventName, params));
	}

	protected void endStoredMode() {
		// The flag must be cleared before the replay. Each replayed event goes back through
		// logEvent, and with the flag still set it would be stored again after takeEvents had
		// already removed the list. A second call finds no list and replays nothing.
		mStoredMode = false;
		for (Pair<String, JSONObject> event : mStorageManager.takeEvents(getName())) {
			logEvent(event.first, event.second);
		}
	}

	protected void validateParams(String eventName, JSONObject params) {
		// A null params object skips agentValidateParams, so that hook never receives null from
		// here.
		if (params != null) {
			agentValidateParams(eventName, params);
		}
	}

	/**
	 * Empty by default, unlike the abstract lifecycle hooks, so subclasses override it only when
	 * they need it.
	 */
	public void onStop() {
	}

	protected abstract boolean agentConfigure(boolean isEnabled);

	public abstract String getName();

	protected abstract boolean agentLogEvent(String eventName, JSONObject eventParams);

	protected abstract JSONObject agentModifyParams(String eventName, JSONObject params);

	protected abstract void agentValidateParams(String eventName, JSONObject params);

	public abstract void onStart();

	public abstract void onResume(AppLifeCycleResumeState state);

	public abstract void onPaused();

	public abstract String getCustomerUserId();

	public abstract boolean requestEngagement(String decisionPoint, JSONObject parameters);

	protected abstract String getServiceParamKey();

	public abstract void reportAttributionEvent(Map<String, String> attributionData);
}
