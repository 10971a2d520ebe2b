/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics), not the real SDK: builds the
 * parameter map of a screen-view hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
