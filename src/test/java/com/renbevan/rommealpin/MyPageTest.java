/*
 * Drives My page, the main activity's paged view, through login, logout, password reset, picture
 * loading, reloads, buddies, the other pages and navigation, and checks the stub server and the
 * saved preferences along the way. The pages used are buddies at 0, the ski day at 1, Today at 3,
 * the slope map at 4 and opening hours at 5. figures() reads a ski day's digit images as numbers
 * and fetched() tells downloaded pictures from bundled ones. logIn() fills the form and clicks
 * login, and answer() presses a button on the latest dialog and settles. started() looks for a
 * started Intent on My page first and then on the main activity.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.ResortServer;

public class MyPageTest extends AppTestBase {

	/**
	 * Each entry is a box name followed by its count of digit images as a single final character.
	 */
	private static final String[] DAY = {"today_runs3", "today_vert6", "latest_runs3", "latest_vert6", "season_runs3", "season_vert6", "season_days3"};

	/** The figures that the digit boxes of a ski day show, space separated. */
	private static String figures(Activity a) {
		String s = "";
		for (String box : DAY) {
			// A space goes only between boxes, giving strings such as "004 000845 003 000670 016
			// 003895 005".
			s += s.isEmpty() ? "" : " ";
			// Subtracting '0' from the last character gives the digit count; "today_vert6" yields
			// 6 and the id prefix "today_vert".
			for (int i = 1; i <= box.charAt(box.length() - 1) - '0'; i++) {
				int id = a.getResources().getIdentifier(box.substring(0, box.length() - 1) + "_number_" + i, "id", a.getPackageName());
				int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
				for (int d = 0; d < 10; d++) {
					// Appends the index of each number image that matches; a drawable that matches
					// none adds nothing, so the string comes out shorter.
					s += RommeActivity.numberImages[d] == res ? d : "";
				}
			}
		}
		return s;
	}

	/** Shows page p of My page's ViewFlow and returns My page. */
	private MyRommeActivity page(int p) {
		myPage().getFlow().setSelection(p);
		return myPage();
	}

	private String text(int id) {
		return ((TextView) myPage().findViewById(id)).getText().toString();
	}

	/** Whether the image view shows a picture from the server rather than a resource. */
	private boolean fetched(int id) {
		// A drawable that was not created from a resource reports -1, which marks a picture
		// decoded from downloaded bytes.
		return shadowOf(((ImageView) myPage().findViewById(id)).getDrawable()).getCreatedFromResId() == -1;
	}

	private void logIn(String email, String password) {
		((EditText) myPage().findViewById(R.id.useremail)).setText(email);
		((EditText) myPage().findViewById(R.id.password)).setText(password);
		click(myPage().findViewById(R.id.button_login));
	}

	private static AlertDialog answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		AppHost.settle();
		return d;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(romme);
	}

	private Intent started() {
		Intent i = shadowOf(myPage()).getNextStartedActivity();
		// Falls back to the main activity when My page itself started nothing.
		return i != null ? i : shadowOf(romme).getNextStartedActivity();
	}

	@Test
	public void logsInWithTheForm() {
		start(false);
		logIn("anna@example.com", "hemlig");
		assertTrue(romme.isLoggedIn());
		assertEquals("Välkommen Anna", text(R.id.welcometitle));
		assertFalse(myPage().findViewById(R.id.login).isShown());
		assertTrue(fetched(R.id.userpic));
		// A successful login stores the user's ID and chip number in the preferences.
		assertEquals("1001", prefs().getString("ID", ""));
		assertEquals("SK-0100-0000-1001", prefs().getString("ChipId", ""));
	}

	@Test
	public void pictureThatDidNotDecodeIsFetchedAgain() throws Exception {
		start(false);
		// With invalid image data refused, the stored bytes "ingen bild" fail to decode, so the
		// bundled picture stays.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ResortServer.data.getJSONObject("images").put("anna.jpg", Base64.getEncoder().encodeToString("ingen bild".getBytes()));
		logIn("anna@example.com", "hemlig");
		assertFalse(fetched(R.id.userpic));
		ResortServer.data.getJSONObject("images").remove("anna.jpg");
		// Once the bad entry is removed, a fresh updateUserImage call produces a downloaded
		// picture, so the failed download was not kept.
		romme.getMittRommeAdapter().updateUserImage();
		AppHost.settle();
		assertTrue(fetched(R.id.userpic));
	}

	@Test
	public void hintArrowsStayHiddenAfterTheirFade() {
		start(false);
		View arrows = myPage().findViewById(R.id.toucharrows);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		for (long time : new long[] {1, 16000}) {
			// drawChild is protected, so it is called by reflection; drawing at 1 ms and then at
			// 16000 ms moves the hint animation past its end.
			ReflectionHelpers.callInstanceMethod(ViewGroup.class, arrows.getParent(), "drawChild", ClassParameter.from(Canvas.class, canvas), ClassParameter.from(View.class, arrows), ClassParameter.from(long.class, time));
		}
		assertTrue(arrows.getAnimation().hasEnded());
	}

	@Test
	public void emptyFieldsAndWrongPasswordGiveTheirMessages() {
		start(false);
		logIn("", "");
		// With both fields empty, the toast names both fields before the must-be-entered text.
		assertTrue(toast().contains("E-post, Lösenord " + romme.getString(R.string.must_be_entered)));
		logIn("anna@example.com", "fel");
		assertTrue(toast().contains(romme.getString(R.string.login_fail)));
		assertFalse(romme.isLoggedIn());
		// A failed login saves no username, and the login form stays visible.
		assertEquals("", prefs().getString("username", ""));
		assertTrue(myPage().findViewById(R.id.login).isShown());
	}

	@Test
	public void savedCredentialsLogInAtStart() {
		start(true);
		assertTrue(romme.isLoggedIn());
		assertEquals("Välkommen Anna", text(R.id.welcometitle));
		assertFalse(myPage().findViewById(R.id.login).isShown());
	}

	@Test
	public void logOutAsksFirst() {
		start(true);
		// A saved token is planted so the test can check that logging out removes it.
		prefs().edit().putString("fb_accesstoken", "token-sparad").commit();
		shadowOf(romme).clickMenuItem(R.id.login);
		// The negative button cancels; the dialog's message is the logout confirmation, and the
		// user stays logged in.
		assertEquals(romme.getString(R.string.logout_confirm), shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getMessage().toString());
		assertTrue(romme.isLoggedIn());
		shadowOf(romme).clickMenuItem(R.id.login);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(romme.isLoggedIn());
		// Both the username and the ID are cleared, so their joined text is empty.
		assertEquals("", prefs().getString("username", "") + prefs().getString("ID", ""));
		assertFalse(prefs().contains("fb_accesstoken"));
		assertTrue(myPage().findViewById(R.id.login).isShown());
		// After logout the ski-day page shows every counter as zeros.
		assertEquals("000 000000 000 000000 000 000000 000", figures(page(1)));
	}

	@Test
	public void resetPasswordAsksForTheAddress() throws Exception {
		start(false);
		// Index 1 in the stub users is Bertil; his password is read so the reset can be seen
		// changing it.
		JSONObject bertil = ResortServer.data.getJSONArray("users").getJSONObject(1);
		String old = bertil.getString("Password");
		((EditText) myPage().findViewById(R.id.useremail)).setText("bertil@example.com");
		click(myPage().findViewById(R.id.forgot));
		// The reset dialog is filled in beforehand with the address already typed into the login
		// form.
		assertEquals("bertil@example.com", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.emailaddress)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(toast().contains(romme.getString(R.string.reset_password_result)));
		assertNotEquals(old, bertil.getString("Password"));
		click(myPage().findViewById(R.id.forgot));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.emailaddress)).setText("ingen@example.com");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(toast().contains(romme.getString(R.string.reset_password_fail)));
	}

	@Test
	public void mySkiDayShowsFiguresAndPins() {
		start(true);
		Activity my = page(1);
		assertEquals("004 000845 003 000670 016 003895 005", figures(my));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// The latest ski day is yesterday, shown as day and month in upper case.
		assertEquals(new SimpleDateFormat("d MMM").format(yesterday.getTime()).toUpperCase(), text(R.id.latest_text_value));
		ViewGroup row = (ViewGroup) ((ViewGroup) my.findViewById(R.id.badges)).getChildAt(0);
		// In the first badge row, child 1 is the TUSEN METER pin, and clicking it shows its
		// description dialog.
		assertEquals("TUSEN METER", ((TextView) row.getChildAt(1).findViewById(R.id.title)).getText().toString());
		click(row.getChildAt(1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tusen meter", shadowOf(d).getTitle().toString());
		assertEquals("Åk 1000 fallhöjdsmeter på en dag.", ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		assertFalse(my.findViewById(R.id.nobadges).isShown());
	}

	@Test
	public void reloadFetchesNewRides() throws Exception {
		start(true);
		Activity my = page(1);
		// One lift-1 ride for Anna today adds a run and 310 m: today 4 to 5 runs and 845 to 1155
		// m, season 16 to 17 runs and 3895 to 4205 m, while season days stay 5 because today was
		// already counted.
		ResortServer.data.getJSONArray("rides").put(new JSONObject().put("chip", "SK-0100-0000-1001").put("lift", 1).put("daysBack", 0));
		click(my.findViewById(R.id.reloadbutton));
		assertEquals("005 001155 003 000670 017 004205 005", figures(my));
	}

	@Test
	public void buddiesShowOnceLinkedAndOpenFriendActivity() throws Exception {
		start(true);
		page(0);
		assertTrue(myPage().findViewById(R.id.no_frinds).isShown());
		// Giving Anna a Facebook id links her buddies; after an update the empty notice hides and
		// two buddy rows appear.
		ResortServer.data.getJSONArray("users").getJSONObject(0).put("FacebookId", "100000");
		shadowOf(romme).clickMenuItem(R.id.update);
		AppHost.settle();
		assertFalse(myPage().findViewById(R.id.no_frinds).isShown());
		ViewGroup list = (ViewGroup) myPage().findViewById(R.id.fbfriends);
		assertEquals(2, list.getChildCount());
		String last = new SimpleDateFormat("d MMM").format(Calendar.getInstance().getTime());
		// The second row is Cecilia, whose latest ski day is today.
		assertEquals("Cecilia Lund\nSenaste skiddag: " + last, ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
		click(list.getChildAt(0));
		Intent intent = started();
		assertEquals(FriendActivity.class.getName(), intent.getComponent().getClassName());
		// The first row's Intent carries Bertil's user id, first name, last name and picture file
		// as extras.
		assertEquals("1002 Bertil Ek bertil.jpg", intent.getIntExtra("userid", 0) + " " + intent.getStringExtra("fnamn") + " " + intent.getStringExtra("lnamn") + " " + intent.getStringExtra("image"));
	}

	@Test
	public void todayShowsSlopesWeatherNewsAndWebcams() {
		start(false);
		page(3);
		assertEquals("85 cm snö", text(R.id.idag_snow_text));
		assertEquals("3 / 4 liftar", text(R.id.idag_lift_text));
		assertEquals("4 / 6 backar", text(R.id.idag_down_text));
		// Only the end of each weather line is compared.
		assertTrue(text(R.id.idag_weather_text).endsWith("-8°, Nederbörd 0 mm, Vind 3 m/s"));
		assertTrue(text(R.id.weather_3nd_day_text).endsWith("-7°, Nederbörd 4 mm, Vind 7 m/s"));
		assertEquals("Nysnö i natt! Alla nedfarter på södra sidan är preparerade.", text(R.id.rommetodaytext));
		// All four webcam images must be downloaded pictures.
		for (int id : new int[] {R.id.webcam1, R.id.webcam2, R.id.webcam3, R.id.webcam4}) {
			assertTrue(fetched(id));
		}
	}

	@Test
	public void skiMapOpensSlopeMapActivity() {
		start(false);
		click(page(4).findViewById(R.id.imageview));
		Activity map = Robolectric.buildActivity(SlopeMapActivity.class, started()).setup().get();
		assertEquals(R.drawable.pistkarta, shadowOf(((ImageView) map.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void openingHoursShowThePageText() {
		start(false);
		page(5);
		assertEquals("Liftarna: 9.00 - 16.00\nKvällsåkning tisdag och torsdag: 18.00 - 21.00", text(R.id.open_value));
	}

	/** Whether the page shown has the "must be logged in" overlay shown. */
	private boolean covered(int p) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole flow for views showing the must-be-logged-in text; a match counts
		// only if it is actually shown.
		page(p).getFlow().findViewsWithText(found, romme.getString(R.string.must_be_logged_in), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void buddiesAndSkiDayAreCoveredWhileLoggedOut() {
		start(false);
		// While logged out, the buddies and ski-day pages are covered and pages 2 and 3 are not;
		// after login both covers go.
		assertEquals("true true false false", covered(0) + " " + covered(1) + " " + covered(2) + " " + covered(3));
		logIn("anna@example.com", "hemlig");
		assertEquals("false false", covered(0) + " " + covered(1));
	}

	@Test
	public void swipeAndBackKeyMovePages() {
		start(false);
		View flow = myPage().getFlow();
		long t = SystemClock.uptimeMillis();
		// A 250 px leftward drag, as down, move and up events, moves the flow on to page 3, Today,
		// and the indicator shows that page's title.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(3, myPage().getFlow().getSelectedItemPosition());
		assertEquals(romme.getString(R.string.today), text(R.id.viewflowindic));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back goes to the previous page; Back on page 2 asks whether to quit, and confirming
		// finishes My page.
		myPage().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, myPage().getFlow().getSelectedItemPosition());
		myPage().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(romme.getString(R.string.really_quit), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
		assertTrue(myPage().isFinishing());
	}
}
