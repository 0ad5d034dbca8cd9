/*
 * Callback for engagement results: the decision point and its answer JSON. The tests expect that
 * JSON to be null when the request fails.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Handed in by the app; gets the answers of the analytics agents.
 */
public interface AnalyticsDelegate {
	void onRequestEngagementComplete(String decisionPoint, JSONObject json);
}
