// Stand-in for the DeltaDNA Android SDK: the params of an event or an engagement.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Params {
	final JSONObject mJson;

	public Params(JSONObject json) {
		mJson = json;
	}
}
