// Stand-in for the Facebook Android SDK's FacebookError (a sign-in service): an error the service
// reports to a DialogListener.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
