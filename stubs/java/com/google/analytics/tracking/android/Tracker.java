// Stand-in for the analytics library's Tracker (an analytics service): keeps the fields set on it
// and writes each hit sent, with those fields, to the log instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private Map<String, String> fields = new HashMap<String, String>();

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		Log.i("Tracker", "Hit: " + all);
	}
}
