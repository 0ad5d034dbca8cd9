// Stand-in for the DeltaDNA Android SDK: a request to the engage server and, once answered, its JSON.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
	final String mDecisionPoint;
	final Params mParams;
	JSONObject mJson;

	public Engagement(String decisionPoint, String flavour) {
		this(decisionPoint, flavour, new Params(new JSONObject()));
	}

	/**
	 * flavour is ignored here, while the real SDK sends it with the engage request.
	 */
	public Engagement(String decisionPoint, String flavour, Params params) {
		mDecisionPoint = decisionPoint;
		mParams = params;
	}

	public JSONObject getJson() {
		return mJson;
	}
}
