/*
 * Stand-in for com.facebook.GraphRequest (Facebook Android SDK 4.x), not the real SDK: there is no Graph API
 * here. With a valid token, GET /me answers the logged-in identity (the system properties weride.facebook.id,
 * weride.facebook.name, weride.facebook.email; see login.LoginManager) with id, name, first_name, last_name
 * and email, and GET /me/accounts an empty page list ({"data": []}). Anything else, such as a POST to a feed,
 * cannot be sent and answers an error (code -1). Without a valid token every request answers error 2500,
 * as the Graph API does. The callback is posted on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, null, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(response.getJSONObject(), response);
				}
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, null, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = answer();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private GraphResponse answer() {
		if (accessToken == null || accessToken.isExpired()) {
			return new GraphResponse(null, new FacebookRequestError(2500, "An active access token must be used to query information about the current user."));
		}
		try {
			if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
				return new GraphResponse(me(), null);
			}
			if (httpMethod == HttpMethod.GET && graphPath.equals("me/accounts")) {
				return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return new GraphResponse(null, new FacebookRequestError(-1, "No connection to the Graph API: " + httpMethod + " /" + graphPath + " was not sent"));
	}

	private JSONObject me() throws JSONException {
		JSONObject me = new JSONObject();
		me.put("id", accessToken.getUserId());
		if (accessToken.getUserId().equals(System.getProperty("weride.facebook.id"))) {
			String name = System.getProperty("weride.facebook.name", "").trim();
			String email = System.getProperty("weride.facebook.email", "").trim();
			if (name.length() > 0) {
				int space = name.indexOf(' ');
				me.put("name", name);
				me.put("first_name", space < 0 ? name : name.substring(0, space));
				if (space >= 0) {
					me.put("last_name", name.substring(space + 1).trim());
				}
			}
			if (email.length() > 0) {
				me.put("email", email);
			}
		}
		return me;
	}
}
