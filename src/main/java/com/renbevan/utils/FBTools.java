package com.renbevan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

public class FBTools {
	
	// Facebook
	public static final String FB_APPLICATIONID = "YOUR_FACEBOOK_APP_ID";
	public static final String [] FB_PERMISSIONS = new String[] { "public_profile", "user_friends", "publish_actions" };
	
	/**
	 * Copies the saved token and expiry from the default preferences into fbobject, then
	 * validates. Returns false when no token is stored.
	 */
	public static boolean setTokens(Context context, Facebook fbobject) {
		
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	
		boolean success = false; 
		
    	if (!settings.getString("fb_accesstoken", "").equals("")) {

    		Logger.log("Setting tokens" + "\n" + settings.getString("fb_accesstoken", "") + "\n" + settings.getLong("fb_accessexpires", 0));

    		fbobject.setAccessToken(settings.getString("fb_accesstoken", ""));
    		fbobject.setAccessExpires(settings.getLong("fb_accessexpires", 0));

    		// Test tokens
    		success = validate(context, fbobject);

    	} else {

    		Logger.log("No saved token found");

    	}
    	
    	return success;
    	
	}
	
	/**
	 * Reloads the token and expiry from preferences, overwriting whatever fbobject held. Returns
	 * true only when the stored token is non-empty and the session is valid.
	 */
	public static boolean validate(Context context, Facebook fbobject) {
		
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	
		boolean success = false;
		boolean notoken = false;
		
		fbobject.setAccessToken(settings.getString("fb_accesstoken", ""));
		fbobject.setAccessExpires(settings.getLong("fb_accessexpires", 0));
		
		if (settings.getString("fb_accesstoken", "").length() > 0) {
			
			notoken = false;
			
		} else {
			
			notoken = true;
			
		}

		if ((!fbobject.isSessionValid()) || (notoken)) {

			Logger.log("Facebook token invalid");
			success = false;

		} else {

			Logger.log("Facebook token valid");
			success = true;

		}
		
		return success;
		
	}
	
}
