// Stand-in for the Facebook Android SDK's DialogError (a sign-in service): an error of the sign-in
// dialog, reported to a DialogListener.
package com.facebook.android;

public class DialogError extends Exception {
}
