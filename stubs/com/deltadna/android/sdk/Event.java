// Stand-in for the DeltaDNA Android SDK: an event with its name and params.
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	final String mName;
	final Params mParams;

	public Event(String name) {
		this(name, new Params(new JSONObject()));
	}

	public Event(String name, Params params) {
		mName = name;
		mParams = params;
	}

	public Event putParam(String key, Object value) {
		try {
			mParams.mJson.put(key, JSONObject.wrap(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
