// Stand-in for the analytics library's Fields (an analytics service): the names of hit fields.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "screenName";
}
