// Stand-in for the Facebook Android SDK's Facebook class (a sign-in service). It keeps a token and
// its expiry, signs in at once with a token of its own making, answers "me" with a fixed user and
// accepts posts, logging each under the tag "Facebook".
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "token-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "3600");
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize completes at once: there is no sign-in activity to return from
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		if ("POST".equals(httpMethod)) {
			Log.i("Facebook", "Post to " + path + ": " + params.getString("message"));
			return "{\"id\": \"100001_" + System.currentTimeMillis() + "\"}";
		}
		if (path.equals("me")) {
			return "{\"id\": \"100001\", \"name\": \"Sven Svensson\"}";
		}
		return "{\"error\": {\"message\": \"Ok\u00e4nd s\u00f6kv\u00e4g: " + path + "\"}}";
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
	}
}
