// Stand-in for the analytics library's EasyTracker (an analytics service): hands out one Tracker
// that only logs its hits.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
	private static Tracker tracker;

	public static synchronized Tracker getInstance(Context context) {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
}
