/*
 * Stand-in for com.facebook.GraphResponse (Facebook Android SDK 4.x), not the real SDK.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
