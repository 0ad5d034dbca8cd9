/*
 * Holds one queue of (event name, params) pairs per agent name. storeEvent appends, and takeEvents
 * hands over the whole queue and removes it. Both methods are synchronized on this object, so a
 * store and a take never interleave. Params are kept as given, null included.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the events that agents log in stored mode, in order, by agent name, until the agent takes them.
 */
public class StorageManager {
	private final Map<String, List<Pair<String, JSONObject>>> mStoredEvents = new HashMap<>();

	public synchronized void storeEvent(String agentName, String eventName, JSONObject params) {
		mStoredEvents.computeIfAbsent(agentName, name -> new ArrayList<>()).add(new Pair<>(eventName, params));
	}

	public synchronized List<Pair<String, JSONObject>> takeEvents(String agentName) {
		List<Pair<String, JSONObject>> events = mStoredEvents.remove(agentName);
		// An agent with nothing stored gets a new empty list, never null.
		return (events != null) ? events : new ArrayList<Pair<String, JSONObject>>();
	}
}
