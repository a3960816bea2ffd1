/*
 * Tests the skipass tab, tab 1 of the main activity: adding passes to a basket, rejecting bad
 * input, summing prices, removing a pass, checking out through the stub server to the payment web
 * page, and acting on the payment result. The field tab holds the tab's Activity, and every helper
 * reads its views, so a test must call open() or set tab before using them. add() fills and
 * submits the add form, including a date chosen in the picker. checkout() runs a complete checkout
 * for Anna and returns the payment Intent that pay() turns into a WebActivity. The last test
 * reaches the tab through a deep link instead.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ResortServer;

public class SkipassTest extends AppTestBase {

	private Activity tab;

	private void open(boolean loggedIn) {
		start(loggedIn);
		// showTab switches the main activity's tab host and returns the Activity behind tab 1.
		tab = AppHost.showTab(romme, 1);
	}

	private TextView text(int id) {
		return (TextView) tab.findViewById(id);
	}

	private boolean overlayShown() {
		ViewGroup body = (ViewGroup) tab.findViewById(R.id.body);
		// The overlay counts as shown when the body has a second child whose first child carries
		// the must-be-logged-in text.
		return body.getChildCount() > 1 && ((TextView) ((ViewGroup) body.getChildAt(1)).getChildAt(0)).getText().toString().equals(tab.getString(R.string.must_be_logged_in));
	}

	/** Fills the add form (null name: the profile's, as filled in) with an age entry, its first type and a start day, and adds. */
	private void add(String name, String chip, int age, int days) {
		click(tab.findViewById(R.id.button_add_more));
		// With a null name the first name, last name and chip filled in from the profile are kept.
		if (name != null) {
			text(R.id.firstname).setText(name);
			text(R.id.lastname).setText("Berg");
			text(R.id.skipass).setText(chip);
		}
		((Spinner) tab.findViewById(R.id.age)).setSelection(age);
		// Settles after each spinner choice so that work started by one choice is done before the
		// next step.
		AppHost.settle();
		((Spinner) tab.findViewById(R.id.passtype)).setSelection(1);
		AppHost.settle();
		// The date picker opens on an ACTION_UP touch on the start-day field rather than on a
		// click.
		text(R.id.startday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// The day is offset from today, so 1 means tomorrow and -1 yesterday.
		day.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		click(tab.findViewById(R.id.button_add));
	}

	private ViewGroup basket() {
		return (ViewGroup) tab.findViewById(R.id.basket_content);
	}

	/** Name and number of the basket's row i (rows and divider lines alternate). */
	private String row(int i) {
		// Rows and divider lines alternate, so row i is child 2·i; its first child holds the name
		// and the chip number.
		ViewGroup texts = (ViewGroup) ((ViewGroup) basket().getChildAt(2 * i)).getChildAt(0);
		return ((TextView) texts.getChildAt(0)).getText() + " " + ((TextView) texts.getChildAt(1)).getText();
	}

	/** Adds Anna's pass and checks out with the customer fields the profile doesn't give; returns the payment Intent. */
	private IntentForResult checkout() {
		open(true);
		add(null, null, 3, 1);
		click(tab.findViewById(R.id.button_checkout));
		assertEquals("Anna", text(R.id.checkout_firstname).getText().toString());
		assertEquals("anna@example.com", text(R.id.checkout_email).getText().toString());
		text(R.id.checkout_phone).setText("0701234567");
		text(R.id.checkout_address).setText("Backvägen 1");
		text(R.id.checkout_zipcode).setText("12345");
		click(tab.findViewById(R.id.button_do_checkout));
		// Without a city, the toast asks for required fields and no basket reaches the server.
		assertEquals(tab.getString(R.string.required_fields), toast());
		assertEquals(0, ResortServer.data.optJSONObject("baskets").length());
		text(R.id.checkout_city).setText("Byn");
		click(tab.findViewById(R.id.button_do_checkout));
		// Checkout starts the payment activity for a result, which the tests read here.
		return shadowOf(tab).getNextStartedActivityForResult();
	}

	private WebView pay(Intent intent) {
		return (WebView) Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.web);
	}

	@Test
	public void overlayCoversTabUntilLoggedIn() {
		open(false);
		assertTrue(overlayShown());
		AppHost.showTab(romme, 0);
		((TextView) myPage().findViewById(R.id.useremail)).setText("anna@example.com");
		((TextView) myPage().findViewById(R.id.password)).setText("hemlig");
		click(myPage().findViewById(R.id.button_login));
		AppHost.showTab(romme, 1);
		assertFalse(overlayShown());
	}

	@Test
	public void addsTwoPassesSumsAndRemovesOne() {
		open(true);
		assertFalse(overlayShown());
		add(null, null, 3, 1);
		// A lower-case chip number with spaces is accepted and shown in the app's own format.
		add("Bo", "sk 0100 0000 1004", 2, 0);
		assertEquals("Anna Berg SK010000-001-001", row(0));
		assertEquals("Bo Berg SK010000-001-004", row(1));
		// Two passes total 600 kr; after Anna's is removed 250 kr remain, so hers cost 350 kr.
		assertEquals(tab.getString(R.string.total_price) + ": 600kr", text(R.id.sum).getText().toString());
		// Child 1 of the first row removes that pass once the confirmation dialog is accepted.
		click(((ViewGroup) basket().getChildAt(0)).getChildAt(1));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// A single remaining pass leaves one child, with no divider line.
		assertEquals(1, basket().getChildCount());
		assertEquals("Bo Berg SK010000-001-004", row(0));
		assertEquals(tab.getString(R.string.total_price) + ": 250kr", text(R.id.sum).getText().toString());
	}

	@Test
	public void refusesUnknownSkipassNumber() {
		open(true);
		// An unknown chip number is refused with a toast, and the add form stays open.
		add("Bo", "SK-0100-0000-1009", 3, 0);
		assertTrue(toast().contains(tab.getString(R.string.invalid_skipass)));
		assertEquals(0, basket().getChildCount());
		assertTrue(tab.findViewById(R.id.skipass_add).isShown());
	}

	@Test
	public void refusesPastDayAndMissingFields() {
		open(true);
		// A start day in the past leaves the field empty, so the add fails for missing fields.
		add(null, null, 4, -1);
		assertEquals(tab.getString(R.string.required_fields), toast());
		assertEquals("", text(R.id.startday).getText().toString());
		assertEquals(0, basket().getChildCount());
	}

	@Test
	public void checksOutToThePaymentPage() throws Exception {
		IntentForResult started = checkout();
		JSONObject baskets = ResortServer.data.getJSONObject("baskets");
		// Only one basket exists; its key is the GUID passed to the payment page.
		String guid = baskets.keys().next();
		JSONObject stored = baskets.getJSONObject(guid);
		assertEquals("anna@example.com", stored.getString("emailAddress"));
		assertEquals("1001", stored.getString("userId"));
		assertEquals(31, stored.getJSONArray("bpDTOList").getJSONObject(0).getInt("SaleProductId"));
		assertEquals(1, started.requestCode);
		// The customer fields are URL-encoded in the query: ä becomes %C3%A4, a space %20 and @
		// %40.
		assertEquals("https://www.booking-portal.example/bokning/app_debitech.asp?BasketId=" + guid
				+ "&FirstName=Anna&LastName=Berg&Address=Backv%C3%A4gen%201&City=Byn&ZipCode=12345&Email=anna%40example.com",
				shadowOf(pay(started.intent)).getLastLoadedUrl());
	}

	@Test
	public void completedPaymentEmptiesBasket() {
		IntentForResult started = checkout();
		WebView web = pay(started.intent);
		Activity payment = (Activity) web.getContext();
		// Leaving the payment page with Back sends back a result that keeps the pass in the
		// basket.
		payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(tab).receiveResult(started.intent, shadowOf(payment).getResultCode(), null);
		assertEquals(1, basket().getChildCount());

		web = pay(started.intent);
		payment = (Activity) web.getContext();
		// The payment page's client takes over the payment_complete URL and finishes the activity;
		// the result then empties the basket and resets the sum to 0 kr.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://payment_complete/"));
		assertTrue(payment.isFinishing());
		shadowOf(tab).receiveResult(started.intent, shadowOf(payment).getResultCode(), null);
		assertEquals(0, basket().getChildCount());
		assertTrue(text(R.id.basket_empty).isShown());
		assertEquals(tab.getString(R.string.total_price) + ": 0kr", text(R.id.sum).getText().toString());
		assertTrue(toast().contains(tab.getString(R.string.payment_complete)));
	}

	@Test
	public void deepLinkOpensSkipassTabOnceLoggedIn() {
		// Saved credentials let the app log in at start, and firstrunmsg false with a current
		// lastcheck are the settings the menu tests use to keep start-up dialogs from showing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("firstrunmsg", false)
				.putLong("lastcheck", System.currentTimeMillis()).putString("username", "anna@example.com").putString("password", "hemlig").commit();
		romme = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("skiapp://laddaskipass")));
		assertEquals(1, romme.getTabHost().getCurrentTab());
		tab = AppHost.showTab(romme, 1);
		assertFalse(overlayShown());
	}
}
