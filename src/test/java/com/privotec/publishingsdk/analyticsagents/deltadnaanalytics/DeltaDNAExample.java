/*
 * A runnable walk-through rather than a check. It asserts nothing, and it prints the agent's
 * results, along with every log line through ShadowLog, to standard output. It builds the same
 * pieces an app would, in order: the runtime config, the deltaDna section, the lifecycle manager,
 * then the agent with a delegate that prints engagement answers. Logging before configure shows
 * stored mode, and configure(true) then flushes it. The final pause, stop and six-minute wait turn
 * the last resume into a new session.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.RuntimeConfig;
import com.privotec.publishingsdk.core.ServiceManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app's part, with Robolectric as the host: run with mvn -q test -Dtest=DeltaDNAExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeltaDNAExample {
	@Test
	public void run() throws Exception {
		// Set before anything logs, so the output also shows the stored-event and warning lines.
		ShadowLog.stream = System.out;
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();

		ServiceManager.instance().setRuntimeConfig(new RuntimeConfig("gld-7"));
		Map<String, Object> deltaDna = new HashMap<>();
		deltaDna.put("key", "12345678901234567890123456789012");
		deltaDna.put("collectUrl", "https://collect.example.test/collect/api");
		deltaDna.put("engageUrl", "https://engage.example.test");
		deltaDna.put("activateUsers", 100);
		deltaDna.put("flushRate", 60);
		Map<String, Object> config = new HashMap<>();
		config.put("isFirstSessionAfterInstall", true);
		config.put("deltaDna", deltaDna);

		// Built before the agent, because the AnalyticsAgent constructor registers with it and so
		// receives the start and resume below.
		AppLifeCycleMgr appLifeCycleMgr = new AppLifeCycleMgr(activity.getApplication());
		DeltaDNAAgent agent = new DeltaDNAAgent(new PublishingSDKAppInfo(activity, "1.2.0"), config, new StorageManager(), appLifeCycleMgr,
				(decisionPoint, json) -> System.out.println("delegate: engagement " + decisionPoint + " -> " + json));

		// Printed before configure; the tests expect null at this point.
		System.out.println("customer user id before start: " + agent.getCustomerUserId());
		agent.logEvent("tutorialStarted", new JSONObject().put("step", 1));
		System.out.println("configure: " + agent.configure(true));
		// The activity starts after configure, so the first resume reaches an agent that is
		// already configured.
		controller.start().resume();

		agent.logEvent("levelUp", new JSONObject().put("level", 2));
		// An invalid event name; the warning test shows such an event is still sent, with a
		// warning.
		agent.logEvent("Bad Name", new JSONObject().put("Score", 3));
		// Null params are sent with an empty eventParams object.
		agent.logEvent("ping", null);
		// DDNA answers synchronously, so the delegate's line prints before the next statement
		// runs.
		agent.requestEngagement("startScreen", new JSONObject().put("level", 2));
		Map<String, String> attribution = new HashMap<>();
		attribution.put("af_status", "Non-organic");
		attribution.put("media_source", "facebook");
		attribution.put("is_fb", "true");
		attribution.put("campaign_name", "winter");
		agent.reportAttributionEvent(attribution);
		System.out.println("customer user id: " + agent.getCustomerUserId());

		controller.pause().stop();
		// Six minutes is more than the 300000 ms SESSION_TIMEOUT_MS, so the resume below counts as
		// a new session.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		controller.restart().resume();
	}
}
