/*
 * Checks the Facebook flow against the stub server: connecting and disconnecting in the edit form,
 * and the Facebook tab at index 3 with its overlay, ski data text and post. Token state lives in
 * default preferences under fb_accesstoken and fb_accessexpires. savedToken seeds that state
 * before start(), so the app sees it from launch. Confirmation dialogs are answered through yes(),
 * which also checks their titles. Anna's server record is found by Id 1001.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.ResortServer;

/** Connecting to Facebook in My account, and the Facebook tab's overlay, ski data and post. */
public class FacebookTest extends AppTestBase {

	/**
	 * Milliseconds in an hour, 60 × 60 × 1000, for an expiry one hour ahead.
	 */
	private static final long HOUR = 3600000L;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A token saved by an earlier connection, valid until expires. */
	private static void savedToken(long expires) {
		// commit() writes at once, so the app started next finds the token.
		prefs().edit().putString("fb_accesstoken", "token-sparad").putLong("fb_accessexpires", expires).commit();
	}

	/** Checks that the latest dialog asks what titleRes says, and answers yes. */
	private void yes(int titleRes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title first makes the test fail on the wrong dialog instead of confirming
		// it.
		assertEquals(romme.getString(titleRes), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	private static JSONObject anna() throws Exception {
		// The loop has no end condition: without a user of Id 1001 the index runs past the array
		// and getJSONObject throws.
		for (int i = 0;; i++) {
			JSONObject u = ResortServer.data.getJSONArray("users").getJSONObject(i);
			if (u.getInt("Id") == 1001) {
				return u;
			}
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The overlay over the Facebook tab's form, or null when there is none. */
	private static ViewGroup overlay(Activity fb) {
		ViewGroup body = (ViewGroup) fb.findViewById(R.id.body);
		// Child 0 is taken as the form, and a second child as the overlay.
		return body.getChildCount() > 1 ? (ViewGroup) body.getChildAt(1) : null;
	}

	private static AccountActivity account(Intent intent) {
		// Both the menu and the tab's overlay must open the form in edit mode.
		assertEquals("edit", intent.getStringExtra("mode"));
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		AppHost.settle();
		return account;
	}

	@Test
	public void connectAndDisconnectInMyAccountReachTheServer() throws Exception {
		start(true);
		shadowOf(romme).clickMenuItem(R.id.account);
		AccountActivity account = account(shadowOf(romme).getNextStartedActivity());
		click(account.findViewById(R.id.button_facebook));
		// After confirming, the connected name shows and the saved expiry lies in the future.
		yes(R.string.fb_verify_connect_title);
		assertEquals("Sven Svensson", text(account, R.id.fbtext));
		assertEquals(View.VISIBLE, account.findViewById(R.id.facebook_connected).getVisibility());
		assertTrue(prefs().getLong("fb_accessexpires", 0) > System.currentTimeMillis());
		// The server record must hold the Facebook id and the same token the app saved.
		assertEquals("100001", anna().getString("FacebookId"));
		assertEquals(prefs().getString("fb_accesstoken", ""), anna().getString("FacebookToken"));

		// Disconnecting removes the id on the server and the saved token, and shows the connect
		// button again.
		click(account.findViewById(R.id.button_facebook_disconnect));
		yes(R.string.disconnect_from_facebook);
		assertFalse(anna().has("FacebookId"));
		assertFalse(prefs().contains("fb_accesstoken"));
		assertEquals(View.VISIBLE, account.findViewById(R.id.button_facebook).getVisibility());
	}

	@Test
	public void loggedOutOverlayEvenWithAValidToken() {
		// A token valid for an hour is not enough when no one is logged in.
		savedToken(System.currentTimeMillis() + HOUR);
		start(false);
		ViewGroup overlay = overlay(AppHost.showTab(romme, 3));
		// The logged-out overlay holds only its message, no button.
		assertEquals(1, overlay.getChildCount());
		assertEquals(romme.getString(R.string.must_be_logged_in), ((TextView) overlay.getChildAt(0)).getText().toString());
	}

	@Test
	public void expiredTokenOverlayConnectsInMyAccountThenGoes() {
		// The token expired one second ago, so the tab asks for a new connection.
		savedToken(System.currentTimeMillis() - 1000);
		start(true);
		Activity fb = AppHost.showTab(romme, 3);
		ViewGroup overlay = overlay(fb);
		assertEquals(romme.getString(R.string.must_be_connected_to_facebook), ((TextView) overlay.getChildAt(0)).getText().toString());
		click(overlay.getChildAt(1));
		// The overlay's second child opened My account; pausing tab 3 stands for leaving it.
		AppHost.tab(3).pause();
		AccountActivity account = account(shadowOf(fb).getNextStartedActivity());
		click(account.findViewById(R.id.button_facebook));
		yes(R.string.fb_verify_connect_title);
		AppHost.tab(3).resume();
		AppHost.settle();
		// Resuming the tab after the connection removes the overlay.
		assertNull(overlay(fb));
	}

	@Test
	public void addSkiDataAppendsTodayOnce() {
		savedToken(System.currentTimeMillis() + HOUR);
		start(true);
		Activity fb = AppHost.showTab(romme, 3);
		assertNull(overlay(fb));
		String runs = text(fb, R.id.runs), metres = text(fb, R.id.vmeter), pins = text(fb, R.id.pins);
		// The counts 4 and 845 and the pin names come from the stub server's ski data.
		assertTrue(runs, runs.endsWith(": 4"));
		assertTrue(metres, metres.endsWith(": 845"));
		assertTrue(pins, pins.endsWith(": Första åket, Tusen meter, Fem dagar"));
		EditText message = (EditText) fb.findViewById(R.id.message);
		message.setText("Bra dag");
		click(fb.findViewById(R.id.button_addskidata));
		click(fb.findViewById(R.id.button_addskidata));
		// Two clicks append the summary once: the message, a blank line, then the three lines.
		assertEquals("Bra dag\n\n" + runs + "\n" + metres + "\n" + pins, message.getText().toString());
	}

	@Test
	public void postAsksThenReachesFacebookAndClearsTheForm() {
		savedToken(System.currentTimeMillis() + HOUR);
		start(true);
		Activity fb = AppHost.showTab(romme, 3);
		EditText message = (EditText) fb.findViewById(R.id.message);
		message.setText("Hej från backen");
		click(fb.findViewById(R.id.button_post));
		// Nothing is logged to Facebook before the confirmation.
		assertTrue(ShadowLog.getLogsForTag("Facebook").isEmpty());
		yes(R.string.post_to_facebook);
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		// One post goes to me/feed with the message, followed by a toast and an emptied form.
		assertEquals(1, posts.size());
		assertEquals("Post to me/feed: Hej från backen", posts.get(0).msg);
		assertEquals(romme.getString(R.string.posted_to_facebook), toast());
		assertEquals("", message.getText().toString());
	}

	@Test
	public void pictureWithPlainNumericIdIsShown() throws Exception {
		savedToken(System.currentTimeMillis() + HOUR);
		start(true);
		Activity fb = AppHost.showTab(romme, 3);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "bild.jpg");
		// The MediaStore insert gives a URI ending in a numeric row id, which the picker result
		// hands back.
		Uri picture = fb.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
		try (OutputStream out = fb.getContentResolver().openOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(fb.findViewById(R.id.button_photo));
		shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
		Bitmap shown = ((BitmapDrawable) ((ImageView) fb.findViewById(R.id.myphoto)).getDrawable()).getBitmap();
		// The chosen 40x30 picture shows in the tab's photo view.
		assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
	}
}
