// Stand-in for the analytics library's MapBuilder (an analytics service): builds the field map of
// one hit for Tracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private Map<String, String> map = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		map.put("hitType", hitType);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.map.put("eventCategory", category);
		builder.map.put("eventAction", action);
		builder.map.put("eventLabel", label);
		builder.map.put("eventValue", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
