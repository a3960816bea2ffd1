/*
 * Exercises the main activity's start-up dialogs, its options menu and the timed reloads of My
 * page against the stub server. Tests set preferences such as lastcheck, firstrunmsg and
 * automatic_updates before starting, then change ResortServer.data and advance the main looper's
 * clock to see whether My page follows. prefs() reads the app's default preferences, page() reads
 * a server page as the app should show it, snow() reads today's snow depth, and idleMinutes()
 * moves time forward and lets pending work finish. menu() builds the options menu the way the
 * platform does before showing it.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ResortServer;

public class MenuUpdatesTest extends AppTestBase {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String page(String id) throws Exception {
		// Page text in the stub data holds backslash-n as two characters; replacing it gives the
		// real line breaks that the TextView shows.
		return ResortServer.data.getJSONObject("pages").getString(id).replace("\\n", "\n");
	}

	/** Today's snow depth as My page shows it. */
	private String snow() {
		// Adapter item 3 is the Today page, the same page that MyPageTest selects with page(3).
		return ((TextView) ((View) romme.getMittRommeAdapter().getItem(3)).findViewById(R.id.idag_snow_text)).getText().toString();
	}

	private static void idleMinutes(int minutes) {
		// idleFor runs the main-looper tasks that fall due within the span; settle then lets the
		// work they start finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
		AppHost.settle();
	}

	@Test
	public void firstRunTextShowsUntilOk() throws Exception {
		// An hour-old lastcheck, unlike the update test, which leaves it unset, leaves the
		// first-run dialog as the only one expected.
		prefs().edit().putLong("lastcheck", System.currentTimeMillis() - 3600000L).commit();
		romme = AppHost.start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(romme.getString(R.string.firstrun_title), shadowOf(dialog).getTitle().toString());
		assertEquals(page("71544"), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// Pressing OK stores firstrunmsg as false.
		assertFalse(prefs().getBoolean("firstrunmsg", true));
		AppHost.start();
		// The shown-dialog count stays at 1 across the second start, so that start showed no
		// further dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void updateDialogOnlyForNewerVersion() throws Exception {
		// With the first-run text already seen, the dialog found at start is the update offer.
		prefs().edit().putBoolean("firstrunmsg", false).commit();
		romme = AppHost.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(romme.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// The positive button opens the app's store listing through a market URI.
		assertEquals("market://details?id=com.renbevan.rommealpin", shadowOf(romme).getNextStartedActivity().getDataString());
		// The server's version is now the installed one: the next day's start checks but shows nothing.
		ResortServer.data.put("latestVersion", 1);
		// A lastcheck of 0 makes the next start check again; the test confirms this below by
		// finding lastcheck set to a positive time.
		prefs().edit().putLong("lastcheck", 0).commit();
		Robolectric.buildActivity(RommeActivity.class).create();
		AppHost.settle();
		assertTrue(prefs().getLong("lastcheck", 0) > 0);
		// The latest dialog is still the earlier one, so the check with an equal version opened
		// nothing.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The options menu as the phone builds and prepares it before showing it. */
	private Menu menu() {
		// A PopupMenu with no anchor supplies a real Menu object without anything being shown.
		Menu menu = new PopupMenu(romme, null).getMenu();
		romme.onCreateOptionsMenu(menu);
		romme.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuItemsFollowLoginState() throws Exception {
		start(false);
		Menu menu = menu();
		// While logged out, the login item reads "login" and account is disabled, while update,
		// settings and faq stay enabled.
		assertEquals(romme.getString(R.string.login), menu.findItem(R.id.login).getTitle().toString());
		assertFalse(menu.findItem(R.id.account).isEnabled());
		assertTrue(menu.findItem(R.id.update).isEnabled() && menu.findItem(R.id.settings).isEnabled() && menu.findItem(R.id.faq).isEnabled());
		// Update reloads My page at once.
		ResortServer.data.put("snowDepth", 120);
		// The update item reloads My page straight away, so the new snow depth shows without
		// advancing time.
		shadowOf(romme).clickMenuItem(R.id.update);
		AppHost.settle();
		assertEquals("120 cm snö", snow());
		start(true);
		menu = menu();
		assertEquals(romme.getString(R.string.logout), menu.findItem(R.id.login).getTitle().toString());
		// Once logged in, the same item turns into logout with the remove icon.
		assertEquals(R.drawable.ic_menu_remove, shadowOf(menu.findItem(R.id.login).getIcon()).getCreatedFromResId());
		assertTrue(menu.findItem(R.id.account).isEnabled());
	}

	@Test
	public void faqShowsItsPage() throws Exception {
		start(false);
		shadowOf(romme).clickMenuItem(R.id.faq);
		Intent intent = shadowOf(romme).getNextStartedActivity();
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
		AppHost.settle();
		assertEquals(page("65690"), ((TextView) faq.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void intervalBroadcastReloadsMyPage() throws Exception {
		start(false);
		assertEquals("85 cm snö", snow());
		ResortServer.data.put("snowDepth", 120);
		// After four minutes the old depth still shows, and after one more minute the new one
		// does, so the periodic reload lands after the fourth minute and by the fifth.
		idleMinutes(4);
		assertEquals("85 cm snö", snow());
		idleMinutes(1);
		assertEquals("120 cm snö", snow());
	}

	@Test
	public void settingsTurnAutomaticUpdatesOffAndOn() throws Exception {
		// Starting with automatic updates off means five idle minutes bring no reload.
		prefs().edit().putBoolean("automatic_updates", false).commit();
		start(false);
		ResortServer.data.put("snowDepth", 120);
		idleMinutes(5);
		assertEquals("85 cm snö", snow());
		shadowOf(romme).clickMenuItem(R.id.settings);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(romme).getNextStartedActivity()).setup().get();
		AppHost.settle();
		ListView list = settings.getListView();
		int automatic = 0;
		// Finds the list position of the automatic_updates preference by object identity, since
		// clicks are made by position.
		while (list.getItemAtPosition(automatic) != settings.findPreference("automatic_updates")) {
			automatic++;
		}
		// Clicking the checkbox row toggles the stored value; the first click turns updates on and
		// the second turns them off again.
		list.performItemClick(null, automatic, automatic);
		assertTrue(prefs().getBoolean("automatic_updates", false));
		idleMinutes(5);
		assertEquals("120 cm snö", snow());
		list.performItemClick(null, automatic, automatic);
		assertFalse(prefs().getBoolean("automatic_updates", true));
		ResortServer.data.put("snowDepth", 90);
		// With updates off, even ten minutes leave the earlier value of 120 in place although the
		// server now says 90.
		idleMinutes(10);
		assertEquals("120 cm snö", snow());
	}
}
