/*
 * Forwards the publishing SDK's analytics agent hooks to the DeltaDNA SDK: configuration decides
 * whether this install reports at all, then events, engagement requests, session markers and
 * attribution data are passed to the shared DDNA instance. agentConfigure must run first, because
 * the other methods look up the instance through getDDNAInstance and skip their work while it is
 * null or not started. The decision to report is kept across launches in two stores: the DeltaDNA
 * key that won the first-session lottery, saved in private preferences, and a lock flag in
 * LocalStorage that is set once the configured key no longer matches the saved one. Lifecycle
 * callbacks add gameStarted on later resumes and gameEnded on stop.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent extends AnalyticsAgent {
	protected static final String TAG = DeltaDNAAgent.class.getSimpleName();
	/**
	 * Setting names read from the "deltaDna" section of the configuration.
	 */
	protected final String COLLECT_HOSTNAME = "collectUrl";
	protected final String ENGAGE_HOSTNAME = "engageUrl";
	/**
	 * Also reused as the preference name under which the DeltaDNA key is saved after a lottery
	 * win.
	 */
	protected final String USER_ENABLE_PERCENTAGE = "activateUsers";
	protected final String FLUSH_RATE = "flushRate";
	/**
	 * LocalStorage flag name; once the flag is true, agentConfigure starts nothing for this
	 * install.
	 */
	protected final String LOCK = "ddnaLock";

	protected String mCollectHostname;
	protected String mEngageHostname;

	/**
	 * Upload repeat rate in seconds handed to the SDK, taken from "flushRate" with a default of
	 * 30.
	 */
	private int mInterval;
	protected boolean mFirstSessionAfterInstall = false;

	public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
		super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
		mFirstSessionAfterInstall = mConfig.getBool("isFirstSessionAfterInstall", false);
	}

	@Override
	protected boolean agentConfigure(boolean isEnabled) {
		boolean result = false;

		LocalStorage ls = new LocalStorage(mAppInfo.getActivity());
		// Once set, the lock makes every later call return false before any key is read; this
		// class never clears it.
		if(ls.getBoolean(LOCK, false)) {
			Log.v(TAG, "user is locked out of delta dna reporting. this happens when configuration changes.");
		} else {
		
			String savedKey = getKeyFromPersistency();
			// A saved key that differs from the configured one stops the running SDK and sets the
			// lock, so a changed key does not start reporting.
			if (savedKey != null && !mKey.equals(savedKey)) {
				if (getDDNAInstance() != null) {
					getDDNAInstance().stopSdk();
				}
				ls.setBoolean(LOCK, true);
			} else if((mFirstSessionAfterInstall == true && savedKey == null) || ((mKey != null) && (savedKey != null) && mKey.equals(savedKey))) {
				ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
				mCollectHostname = agentConfig.getString(COLLECT_HOSTNAME);
				mEngageHostname = agentConfig.getString(ENGAGE_HOSTNAME);

				mInterval = agentConfig.getInt(FLUSH_RATE, 30);
				// The default of 100 enables every first-session install unless the configuration
				// sets it lower.
				int activateUsers = agentConfig.getInt(USER_ENABLE_PERCENTAGE, 100);
				boolean enableNow = false;
				// The lottery needs the agent to be enabled; a disabled first session saves no
				// key, so later calls with the first-session flag off find no key and stay off.
				if (mFirstSessionAfterInstall == true && mEnabled==true) {
					Log.v(TAG, "Performing lottery - percentage is set to " + activateUsers);
					// rint falls in 1..100, so activateUsers of 100 or more always wins and 0 or
					// less never does; with 30, about 30 in 100 first sessions win.
					int rint = new Random().nextInt(100) + 1;
					if (rint <= activateUsers) {
						// Saving the key lets later launches take the matching-key path and start
						// without drawing again.
						logKeyToPersistency(mKey);
						enableNow = true;
						Log.v(TAG, "lottery won");
					}
				} else if (mFirstSessionAfterInstall == false) {
					Log.v(TAG, "Not performing lottery since this is not first install.");
				} else {
					Log.v(TAG, "Not performing lottery since we are missing keys.");
				}

				// Cleared here so a repeated configure on this object cannot draw the lottery a
				// second time.
				mFirstSessionAfterInstall = false;
				// Stays off when the lottery was lost, or not drawn for a disabled agent, for a key
				// that is not yet saved; a matching saved key starts the SDK without a lottery.
				if (!enableNow && ((savedKey == null) || (savedKey != null && savedKey.compareTo(mKey) != 0))){
					Log.v(TAG, "Disabling Delta DNA since the key was changed");
				} else {
					// DDNA is initialised only once; later configures reuse the existing instance
					// and just start it again.
					if (getDDNAInstance() == null) {
						Log.v(TAG, "Initializing Delta DNA SDK");
						// Passes the application context, not the activity, together with the key
						// and both hostnames.
						DDNA.Configuration configuration = new DDNA.Configuration(mAppInfo.getActivity().getApplication(), mKey, mCollectHostname, mEngageHostname);
						configuration.clientVersion(mAppInfo.getAppVer());
						DDNA.initialise(configuration);
					}

					if (getDDNAInstance() != null) {
						// Debug mode is switched on for every run, whatever the configuration
						// says.
						getDDNAInstance().getSettings().setDebugMode(true);
						getDDNAInstance().getSettings().setBackgroundEventUploadRepeatRateSeconds(mInterval);                        
						getDDNAInstance().startSdk();
						endStoredMode();
						// Returns true only on this path, where the SDK was actually started.
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the DeltaDNA key saved when this install won the lottery, or null if it never did;
	 * it lives in the private "psdkDeltaDna" preferences file.
	 */
	private String getKeyFromPersistency() {
		SharedPreferences ls = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
		return ls.getString(USER_ENABLE_PERCENTAGE, null);
	}

	/**
	 * apply() writes asynchronously, so the key is readable at once but reaches disk later.
	 */
	private void logKeyToPersistency(String key) {
		SharedPreferences ls = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = ls.edit();
		editor.putString(USER_ENABLE_PERCENTAGE, key);
		editor.apply();
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	protected boolean agentLogEvent(String eventName, JSONObject eventParams) {
		// A missing instance or any SDK exception returns false; true only means the event was
		// handed to recordEvent, and null params send a bare event.
		validateParams(eventName, eventParams);		

		try {
			if (getDDNAInstance() != null) {
				Log.v(getName(), "sent event - " + eventName + " with Params : " + (eventParams != null ? eventParams.toString() : "null"));
				getDDNAInstance().recordEvent(eventParams != null ? new Event(eventName, new Params(eventParams)) : new Event(eventName));
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, " Falied Sending " + eventName + " .Exception - " + e.getMessage());
		}
		return false;
	}

	@Override
	protected JSONObject agentModifyParams(String eventName, JSONObject params) {
		if (params != null) {
			try {
				// Adds gldVersion and appVersion into the caller's params object in place; null
				// params are returned untouched, and a JSONException keeps whatever was already
				// added.
				if((ServiceManager.instance().getRuntimeConfig() != null) && (ServiceManager.instance().getRuntimeConfig().getGldVersion() != null)) {
					String gldVersion = ServiceManager.instance().getRuntimeConfig().getGldVersion();
					params.put("gldVersion", gldVersion);
				}
				if(mAppInfo != null && mAppInfo.getAppVer() != null) {
					params.put("appVersion", mAppInfo.getAppVer());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	@Override
	public void onStart() {   
	}

	@Override
	public void onStop() {
		// gameEnded is recorded whenever an instance exists, without the mEnabled check that the
		// resume path makes.
		super.onStop();

		try {
			if (getDDNAInstance() != null) {
				getDDNAInstance().recordEvent("gameEnded");
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
		}
	}

	/**
	 * Makes onResume skip the first resume after construction, so session handling starts from the
	 * second resume.
	 */
	protected boolean mFirstTime = true;

	@Override
	public void onResume(AppLifeCycleResumeState state) {
		boolean newSession = false;

		if(mEnabled==false)
			return;

		if(mFirstTime == true)
		{
			mFirstTime = false;
		}
		else
		{
			// Only new-session and restart states open a new DDNA session; other resumes keep the
			// current one.
			if ((state == AppLifeCycleResumeState.ALCRS_NEW_SESSION) || (state == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
				newSession = true;
			}

			if ((newSession == true) && (getDDNAInstance() != null && getDDNAInstance().isStarted())) {
				getDDNAInstance().newSession();
			}

			// gameStarted goes out on every later resume while the SDK is started, not just when a
			// new session opened.
			if ((getDDNAInstance() != null) && getDDNAInstance().isStarted()) {
				sendGameStartedEvent();  
			}
		}
	}

	@Override
	public void onPaused() {
	}

	private void sendGameStartedEvent() {

		if(mEnabled==false)
			return;

		if ((getDDNAInstance() != null) && getDDNAInstance().isStarted()) {
			final String NEW_EVENT_NAME = "gameStarted";
			Log.d("DeltaDNA", "Sending '" + NEW_EVENT_NAME + "' event");
			// Carries the app version, the SDK's registration ID and the device locale.
			Event gameStartedEvent = new Event(NEW_EVENT_NAME)
					.putParam("clientVersion", mAppInfo.getAppVer())
					.putParam("androidRegistrationID", getDDNAInstance().getRegistrationId())
					.putParam("userLocale", ClientInfo.locale());

			try {
				getDDNAInstance().recordEvent(gameStartedEvent);
			} catch (Exception e) {
				Log.e(TAG, "Failed sending event " + NEW_EVENT_NAME + ". Exception - " + e.getMessage());
			}
		}
	}

	/**
	 * DDNA.instance() throws until DDNA.initialise has run; the exception becomes null, which
	 * every caller checks before use.
	 */
	protected DDNA getDDNAInstance() {
		DDNA result = null;
		try {
			result = DDNA.instance();
		} catch (NotInitialisedException e) {
		}
		return result;
	}

	@Override
	protected void agentValidateParams(String eventName, JSONObject params) {
		// Only logs warnings and never rejects. A null eventName skips the name check, and isEmpty
		// short-circuits before charAt, so an empty name cannot throw.
		if((eventName != null) && (eventName.isEmpty() == true || (eventName.indexOf(' ') != -1) || (Character.isUpperCase(eventName.charAt(0))))) {
			Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");
		}

		Iterator<String> iterator = params.keys();
		while(iterator.hasNext()) {
			try {
				String key = iterator.next();
				// Empty keys are skipped here because charAt(0) would throw on them.
				if(key.isEmpty() == false && ((key.indexOf(' ') != -1) || (Character.isUpperCase(key.charAt(0))))) {
					Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");
				}

				Object val = params.get(key);
				// Nested JSON objects go back through validateParams with no event name, so only
				// their keys are checked.
				if(val != null && (val instanceof JSONObject)) {
					validateParams(null, (JSONObject) val);
				}

			} catch (JSONException e) {
				// A JSONException for one key is printed and the loop moves on to the next key.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the shared SDK instance when this agent is garbage-collected, if it is still
		// running.
		if ((getDDNAInstance() != null) && (getDDNAInstance().isStarted())) {
			getDDNAInstance().stopSdk();
		}
		super.finalize();
	}

	@Override
	public String getCustomerUserId() {
		// Returns null until the SDK has been started.
		return (getDDNAInstance() != null) && (getDDNAInstance().isStarted()) ? getDDNAInstance().getUserId() : null;
	}

	@Override
	public boolean requestEngagement(final String decisionPoint, JSONObject parameters) {
		boolean sent = false;
		
		if(mEnabled==false)
			return false;
		
		// true means the request was handed to the SDK; the answer arrives later through the
		// listener.
		if ((getDDNAInstance() != null) && getDDNAInstance().isStarted()) {
			try {
				getDDNAInstance().requestEngagement(
						parameters != null ? new Engagement(decisionPoint, null, new Params(parameters)) : new Engagement(decisionPoint, null), new EngageListener<Engagement>() {
							@Override
							public void onCompleted(Engagement engagement) {
								// Success forwards the engagement JSON to the delegate, and
								// onError reports the same decision point with null, so the
								// delegate hears back either way.
								mDelegate.onRequestEngagementComplete(decisionPoint, engagement.getJson());
							}

							@Override
							public void onError(Throwable throwable) {
								mDelegate.onRequestEngagementComplete(decisionPoint, null);
							}
						}
						);
				sent = true;
			} catch (Exception e) {
				Log.e(TAG, "failed to send requestEngagment. Exception -" + e.toString());
			}
		}
		return sent;
	}

	@Override
	protected String getServiceParamKey() {
		return "deltaDna";
	}

	@Override
	public void reportAttributionEvent(Map<String, String> attributionData) {
		
		if(mEnabled==false)
			return;
		
		if ((getDDNAInstance() != null) && getDDNAInstance().isStarted()) {
			// Boolean.valueOf treats a missing is_fb as false and accepts "true" in any letter
			// case.
			Boolean isFb = Boolean.valueOf(attributionData.get("is_fb"));

			try {
				JSONObject params = new JSONObject();

				// A missing or empty media_source is reported as "ORGANIC", here and again in
				// afAttrMediaSource.
				params.put("acquisitionChannel", (attributionData.get("media_source") != null && (attributionData.get("media_source").length() > 0)) ? attributionData.get("media_source") : "ORGANIC");
				String afStatus = attributionData.get("af_status");
				if(afStatus != null) {
					// Reduces the status to two values: a string starting "non-organ" in any
					// letter case, such as "Non-organic", becomes "NON-ORGANIC"; anything else,
					// such as "Organic", becomes "ORGANIC", and a missing status also becomes
					// "ORGANIC".
					if(afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
						afStatus = "NON-ORGANIC";
					} else {
						afStatus = "ORGANIC";
					}
				} else {
					afStatus = "ORGANIC";
				}
				params.put("afAttrStatus", afStatus);

				params.put("afAttrMessage", attributionData.get("af_message") != null ? attributionData.get("af_message") : "");
				params.put("afAttrMediaSource", (attributionData.get("media_source") != null && (attributionData.get("media_source").length() > 0)) ? attributionData.get("media_source") : "ORGANIC");
				// campaign_name wins over campaign; with neither, an empty string is sent.
				params.put("afAttrCampaign", attributionData.get("campaign_name") != null ? attributionData.get("campaign_name") : (attributionData.get("campaign") != null ? attributionData.get("campaign") : ""));
				params.put("afAttrClickID", attributionData.get("clickid") != null ? attributionData.get("clickid") : "");
				params.put("afAttrSiteID", attributionData.get("af_siteid") != null ? attributionData.get("af_siteid") : "");
				params.put("afAttrSub1", attributionData.get("af_sub1") != null ? attributionData.get("af_sub1") : "");
				params.put("afAttrSub2", attributionData.get("af_sub2") != null ? attributionData.get("af_sub2") : "");
				params.put("afAttrSub3", attributionData.get("af_sub3") != null ? attributionData.get("af_sub3") : "");
				params.put("afAttrSub4", attributionData.get("af_sub4") != null ? attributionData.get("af_sub4") : "");
				params.put("afAttrSub5", attributionData.get("af_sub5") != null ? attributionData.get("af_sub5") : "");
				// Missing or empty times fall back to a fixed Unix-epoch timestamp string, so the
				// field is never empty.
				params.put("afAttrClickTime", (attributionData.get("click_time") != null && (attributionData.get("click_time").length() > 0)) ? attributionData.get("click_time") : "1970-01-01 00:00:00.000");
				params.put("afAttrInstallTime", (attributionData.get("install_time") != null && (attributionData.get("install_time").length() > 0)) ? attributionData.get("install_time") : "1970-01-01 00:00:00.000");
				params.put("afAttrAgency", attributionData.get("agency") != null ? attributionData.get("agency") : "");
				params.put("afAttrIsFacebook", isFb);
				// Ad group, ad set, campaign and ad fields are added only for Facebook
				// attribution.
				if(isFb) {
					params.put("afAttrAdgroupName", attributionData.get("adgroup") != null ? attributionData.get("adgroup") : "");
					params.put("afAttrAdgroupID", attributionData.get("adgroup_id") != null ? attributionData.get("adgroup_id") : "");
					params.put("afAttrCampaignID", attributionData.get("campaign_id") != null ? attributionData.get("campaign_id") : "");
					params.put("afAttrAdsetName", attributionData.get("adset") != null ? attributionData.get("adset") : "");
					params.put("afAttrAdsetID", attributionData.get("adset_id") != null ? attributionData.get("adset_id") : "");
					params.put("afAttrAdID", attributionData.get("ad_id") != null ? attributionData.get("ad_id") : "");
				}

				Event event = new Event("appsFlyerAttribution", new Params(params));
				getDDNAInstance().recordEvent(event);
			} catch (Exception e) {
				// Any failure while building or recording is logged and the attribution event is
				// dropped.
				Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
			}
		}
	}
}
