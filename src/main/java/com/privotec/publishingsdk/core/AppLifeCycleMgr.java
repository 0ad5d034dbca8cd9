/*
 * Registers itself for the application's activity callbacks and forwards start, resume, pause and
 * stop to every registered agent, in registration order. On each resume it sorts the return into
 * app restart, same session or new session, using two fields. mFirstResume is true until the first
 * resume. mStopTime is the elapsedRealtime of the last stop, or -1 when no stop is pending.
 * Create, save-state and destroy are not forwarded.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.privotec.publishingsdk.analytics.AnalyticsAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the app's activity lifecycle to the agents that register with it.
 */
public class AppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
	protected static final String TAG = AppLifeCycleMgr.class.getSimpleName();
	// A resume after a stop that lasted at least this long opens a new session.
	public static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

	/**
	 * Agents are never removed from this list, and an agent registered twice gets every callback
	 * twice.
	 */
	private final List<AnalyticsAgent> mAgents = new ArrayList<>();
	private boolean mFirstResume = true;
	private long mStopTime = -1;

	public AppLifeCycleMgr(Application application) {
		application.registerActivityLifecycleCallbacks(this);
	}

	public void registerAgent(AnalyticsAgent agent) {
		mAgents.add(agent);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		for (AnalyticsAgent agent : mAgents) {
			agent.onStart();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_SAME_SESSION;
		if (mFirstResume) {
			state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
		} else if ((mStopTime >= 0) && (SystemClock.elapsedRealtime() - mStopTime >= SESSION_TIMEOUT_MS)) {
			state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
		}
		mFirstResume = false;
		// Reset so that a later resume with no stop in between is judged same session and this
		// stop time is not measured again.
		mStopTime = -1;
		Log.v(TAG, "resumed - " + state);
		for (AnalyticsAgent agent : mAgents) {
			agent.onResume(state);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for (AnalyticsAgent agent : mAgents) {
			agent.onPaused();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
		// gap measures real time away.
		mStopTime = SystemClock.elapsedRealtime();
		for (AnalyticsAgent agent : mAgents) {
			agent.onStop();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
