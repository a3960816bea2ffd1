package com.renbevan.rommealpin;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app through AppHost, past the first-run text and the daily version check. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected RommeActivity romme;

	/** Starts the app; with loggedIn, Anna's saved credentials log her in by themselves. */
	protected RommeActivity start(boolean loggedIn) {
		android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		prefs.putBoolean("firstrunmsg", false).putLong("lastcheck", System.currentTimeMillis());
		if (loggedIn) {
			prefs.putString("username", "anna@example.com").putString("password", "hemlig");
		}
		prefs.commit();
		return romme = AppHost.start();
	}

	protected MyRommeActivity myPage() {
		return (MyRommeActivity) AppHost.tab(0).get();
	}

	protected static void click(View view) {
		view.performClick();
		AppHost.settle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
