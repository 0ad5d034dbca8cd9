/*
 * Robolectric tests that drive DeltaDNAAgent through its public methods and the activity
 * lifecycle, then check DDNA's state and the log. setUp gives each test a fresh DDNA singleton,
 * the runtime config and a default service section, which a test may change before calling launch.
 * launch builds an agent with its own StorageManager and AppLifeCycleMgr on the shared activity
 * and records engagement answers in two fields. collected() rebuilds the events DDNA wrote as INFO
 * logs. SharedPreferences last for the whole test, so a launch after newProcess() acts like a
 * later app start.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.RuntimeConfig;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeltaDNAAgentTest {
	// An agent stops DDNA when it is finalized, so each one is kept for the whole run.
	private static final List<DeltaDNAAgent> sAgents = new ArrayList<>();
	/**
	 * JUnit builds a new test instance per test, so each test gets one activity. Every agent in
	 * the test shares it, so all the AppLifeCycleMgr objects they create receive the same
	 * Application callbacks.
	 */
	private ActivityController<Activity> mController = Robolectric.buildActivity(Activity.class).create();
	/**
	 * launch puts this same map object into every config, so a change made after a launch also
	 * reaches the config of earlier agents.
	 */
	private Map<String, Object> mSection = new HashMap<>();
	/**
	 * Set by the delegate lambda in launch; both stay null until an engagement answer arrives.
	 */
	private String mDecisionPoint;
	private JSONObject mEngagementJson;

	@Before
	public void setUp() throws Exception {
		newProcess();
		// Set before any launch; the events test expects this string as gldVersion in the event
		// params.
		ServiceManager.instance().setRuntimeConfig(new RuntimeConfig("gld-7"));
		mSection.put("key", "key-a");
		mSection.put("collectUrl", "https://collect.test");
		mSection.put("engageUrl", "https://engage.test");
		// disabledOrLostFirstSession... replaces this value with 0 and expects configure to return
		// false.
		mSection.put("activateUsers", 100);
	}

	// Robolectric keeps static fields, so a later launch clears DDNA's process-wide instance.
	private static void newProcess() throws Exception {
		// Reads DDNA's private static sInstance. If that field were renamed, getDeclaredField
		// would throw NoSuchFieldException in every setUp.
		Field instance = DDNA.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// The field is static, so the target object is null. Afterwards DDNA.instance() throws
		// NotInitialisedException until initialise is called again.
		instance.set(null, null);
	}

	private DeltaDNAAgent launch(boolean firstSession) {
		Map<String, Object> config = new HashMap<>();
		// true marks an install's first run; later launches after newProcess() pass false.
		config.put("isFirstSessionAfterInstall", firstSession);
		config.put("deltaDna", mSection);
		Activity activity = mController.get();
		// A fresh StorageManager and AppLifeCycleMgr per launch keep stored events apart between
		// agents, yet every manager listens on the same Application.
		DeltaDNAAgent agent = new DeltaDNAAgent(new PublishingSDKAppInfo(activity, "1.2.0"), config, new StorageManager(), new AppLifeCycleMgr(activity.getApplication()), (decisionPoint, json) -> {
			mDecisionPoint = decisionPoint;
			mEngagementJson = json;
		});
		sAgents.add(agent);
		return agent;
	}

	private DeltaDNAAgent started() {
		DeltaDNAAgent agent = launch(true);
		// With the default section, a first session must configure successfully; every test that
		// needs a running agent relies on this.
		assertTrue(agent.configure(true));
		return agent;
	}

	// The events that reached the collect stand-in, in order.
	private static List<JSONObject> collected() throws Exception {
		List<JSONObject> events = new ArrayList<>();
		// Only INFO items are kept, matching DDNA's Log.i for each recorded event. Warnings, such
		// as a dropped event, are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("deltaDNA")) {
			if (item.type == Log.INFO) {
				// The message is the collect URL and key, a space, then the JSON, so parsing
				// starts at the first '{'. The URL and key used here contain none.
				events.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
			}
		}
		return events;
	}

	@Test
	public void firstSessionWinsAtHundredPercentAndALaterLaunchStartsWithTheSavedKey() throws Exception {
		DeltaDNAAgent agent = launch(true);
		// Before configure there must be no customer user id.
		assertNull(agent.getCustomerUserId());
		assertTrue(agent.configure(true));
		// DDNA.instance() throws unless configure initialised DDNA, so this line also checks that
		// configure did. startSdk saves the user id in SharedPreferences.
		String userId = DDNA.instance().getUserId();
		assertEquals(userId, agent.getCustomerUserId());

		newProcess();
		// A later launch must configure, and it must reuse the user id saved by the first start.
		assertTrue(launch(false).configure(true));
		assertEquals(userId, DDNA.instance().getUserId());
	}

	@Test
	public void disabledOrLostFirstSessionSavesNoKeySoLaterLaunchesStayOff() throws Exception {
		// None of these three may configure: a disabled first session, then activateUsers 0, then
		// a later launch with no successful first session before it.
		assertFalse(launch(true).configure(false));
		mSection.put("activateUsers", 0);
		assertFalse(launch(true).configure(true));
		assertFalse(launch(false).configure(true));
	}

	@Test
	public void changedKeyStopsDDNAAndLocksEveryLaterLaunch() throws Exception {
		started();
		mSection.put("key", "key-b");
		// This launch runs on the same DDNA instance, since newProcess is not called between them.
		// The changed key must fail and leave DDNA stopped.
		assertFalse(launch(false).configure(true));
		assertFalse(DDNA.instance().isStarted());

		newProcess();
		mSection.put("key", "key-a");
		// Even with key-a restored on a fresh DDNA, a later launch must still fail, so the test
		// expects a lock that lasts across launches.
		assertFalse(launch(false).configure(true));
	}

	@Test
	public void eventsGetVersionsAndThoseLoggedBeforeTheStartAreSentAtIt() throws Exception {
		DeltaDNAAgent agent = launch(true);
		agent.logEvent("tutorialStarted", new JSONObject().put("step", 1));
		// The event was logged before configure, so AnalyticsAgent keeps it in stored mode and
		// nothing reaches the log yet.
		assertTrue(collected().isEmpty());
		// configure is expected to flush the stored event first, which puts tutorialStarted at
		// index 0 and levelUp at index 1.
		agent.configure(true);
		agent.logEvent("levelUp", new JSONObject().put("level", 2));

		List<JSONObject> events = collected();
		assertEquals("tutorialStarted", events.get(0).getString("eventName"));
		JSONObject params = events.get(1).getJSONObject("eventParams");
		assertEquals(2, params.getInt("level"));
		// Both versions come from setUp's RuntimeConfig and launch's PublishingSDKAppInfo.
		assertEquals("gld-7", params.getString("gldVersion"));
		assertEquals("1.2.0", params.getString("appVersion"));
	}

	@Test
	public void bareAndBadlyNamedEventsAreRecordedWithWarnings() throws Exception {
		DeltaDNAAgent agent = started();
		// Null params must still be recorded, with an empty eventParams object.
		agent.logEvent("ping", null);
		// One bad event name and two bad keys, one of them nested, give the three WARN entries
		// counted below. The event is still sent under its original name.
		agent.logEvent("Bad Name", new JSONObject().put("Level Two", new JSONObject().put("sub key", 1)));

		List<JSONObject> events = collected();
		assertEquals(0, events.get(0).getJSONObject("eventParams").length());
		assertEquals("Bad Name", events.get(1).getString("eventName"));
		// Counts WARN items under the agent's tag only, so DDNA's dropped-event warnings under
		// "deltaDNA" are left out.
		assertEquals(3, ShadowLog.getLogsForTag("DeltaDNAAgent").stream().filter(item -> item.type == Log.WARN).count());
	}

	@Test
	public void stopEndsTheGameAndOnlyAStopOfTheTimeoutOpensANewSession() throws Exception {
		started();
		// Expected events: this stop gives gameEnded (0). The resume after the timeout minus 1 ms
		// is same session, so gameStarted (1) keeps the session id. The next stop gives gameEnded
		// (2). The resume after a full timeout is a new session, so gameStarted (3) carries a new
		// sessionID. No event may come before the first stop.
		mController.start().resume().pause().stop();
		// ShadowSystemClock moves SystemClock.elapsedRealtime, which AppLifeCycleMgr reads, so a
		// 299999 ms gap stays below the timeout.
		ShadowSystemClock.advanceBy(Duration.ofMillis(AppLifeCycleMgr.SESSION_TIMEOUT_MS - 1));
		mController.restart().resume().pause().stop();
		// Exactly the timeout; the >= check in AppLifeCycleMgr makes this resume a new session.
		ShadowSystemClock.advanceBy(Duration.ofMillis(AppLifeCycleMgr.SESSION_TIMEOUT_MS));
		mController.restart().resume();

		List<JSONObject> events = collected();
		assertEquals("gameEnded", events.get(0).getString("eventName"));
		assertEquals("gameStarted", events.get(1).getString("eventName"));
		assertEquals(events.get(0).getString("sessionID"), events.get(1).getString("sessionID"));
		assertNotEquals(events.get(2).getString("sessionID"), events.get(3).getString("sessionID"));
		// The new session's gameStarted must carry the app version as clientVersion.
		assertEquals("1.2.0", events.get(3).getJSONObject("eventParams").getString("clientVersion"));
	}

	@Test
	public void engagementReachesTheDelegate() throws Exception {
		// DDNA answers synchronously, so the delegate has already run by the next line.
		assertTrue(started().requestEngagement("startScreen", new JSONObject().put("level", 2)));
		assertEquals("startScreen", mDecisionPoint);
		// DDNA echoes the request's parameters under "parameters" in the answer.
		assertEquals(2, mEngagementJson.getJSONObject("parameters").getInt("level"));
	}

	@Test
	public void failedEngagementGivesTheDelegateNullJson() throws Exception {
		// An empty engage URL makes DDNA call onError. The request must still return true, and the
		// delegate gets the decision point with null JSON.
		mSection.put("engageUrl", "");
		assertTrue(started().requestEngagement("shop", null));
		assertEquals("shop", mDecisionPoint);
		assertNull(mEngagementJson);
	}

	@Test
	public void attributionMapsStatusAndSendsFacebookFieldsOnlyForFacebook() throws Exception {
		DeltaDNAAgent agent = started();
		Map<String, String> data = new HashMap<>();
		data.put("af_status", "non-Organic");
		data.put("media_source", "facebook");
		data.put("is_fb", "TRUE");
		// campaign and adset must come out as afAttrCampaign and afAttrAdsetName. No ad id is
		// given, yet afAttrAdID must be present as an empty string.
		data.put("campaign", "winter");
		data.put("adset", "snow");
		agent.reportAttributionEvent(data);
		// Map.of gives an immutable map. This organic report must copy the upper-cased status into
		// acquisitionChannel and carry no afAttrAdID.
		agent.reportAttributionEvent(Map.of("af_status", "Organic", "media_source", ""));

		List<JSONObject> events = collected();
		assertEquals("appsFlyerAttribution", events.get(0).getString("eventName"));
		JSONObject facebook = events.get(0).getJSONObject("eventParams");
		// "non-Organic" must come back as "NON-ORGANIC", so the status is expected in upper case.
		assertEquals("NON-ORGANIC", facebook.getString("afAttrStatus"));
		assertEquals("winter", facebook.getString("afAttrCampaign"));
		assertEquals("snow", facebook.getString("afAttrAdsetName"));
		assertEquals("", facebook.getString("afAttrAdID"));
		JSONObject organic = events.get(1).getJSONObject("eventParams");
		assertEquals("ORGANIC", organic.getString("afAttrStatus"));
		assertEquals("ORGANIC", organic.getString("acquisitionChannel"));
		assertFalse(organic.has("afAttrAdID"));
	}
}
