/*
 * Drives AccountActivity through the app's own entry points and checks what reaches the stub
 * server and My page. Each test starts the app through AppTestBase. The create form is opened
 * logged out, and the edit form with Anna's saved credentials. The form is built from the Intent
 * RommeActivity started for a result. The request kept from that Intent later routes the form's
 * result back, so a form must be opened before back() is called. Server state is read straight
 * from ResortServer.data, and visible outcomes from toasts, dialogs and My page's views.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevan.utils.Password;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ResortServer;

public class AccountTest extends AppTestBase {

	/**
	 * Set by account() to the for-result start RommeActivity made; back() and createAccountLogsIn
	 * use its Intent and request code to hand the form's result back.
	 */
	private IntentForResult request;

	/** My page's Create account button, logged out: AccountActivity in mode "create". */
	private AccountActivity createForm() {
		start(false);
		click(myPage().findViewById(R.id.button_create));
		return account("create");
	}

	/** RommeActivity's menu item My account, Anna logged in: AccountActivity in mode "edit". */
	private AccountActivity editForm() {
		start(true);
		shadowOf(romme).clickMenuItem(R.id.account);
		return account("edit");
	}

	private AccountActivity account(String mode) {
		// If the click started nothing for a result, request is null and the next line throws.
		request = shadowOf(romme).getNextStartedActivityForResult();
		assertEquals(mode, request.intent.getStringExtra("mode"));
		// setup() runs create, start, postCreate, resume and visible; settle then lets any
		// background work the form started finish before a field is read.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request.intent).setup().get();
		AppHost.settle();
		return account;
	}

	/**
	 * Sets the text directly, with no key events or focus changes.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * All five fields are written each time, so an empty string clears a value left from an
	 * earlier fill.
	 */
	private static void fill(Activity a, String first, String last, String email, String password, String password2) {
		type(a, R.id.firstname, first);
		type(a, R.id.lastname, last);
		type(a, R.id.emailaddress, email);
		type(a, R.id.password, password);
		type(a, R.id.password2, password2);
	}

	/**
	 * Linear search of the server's users by exact address; null when none matches, which the
	 * refused-create test relies on.
	 */
	private static JSONObject user(String email) throws Exception {
		for (int i = 0; i < ResortServer.data.getJSONArray("users").length(); i++) {
			JSONObject u = ResortServer.data.getJSONArray("users").getJSONObject(i);
			if (u.getString("EmailAddress").equals(email)) {
				return u;
			}
		}
		return null;
	}

	/** Ends the edit as the back key does; RommeActivity gets the result. */
	private void back(AccountActivity account) {
		// finish() only marks the form finishing; its result code and Intent are delivered by
		// hand, keyed by the original request Intent, and settle lets the work this starts end
		// before My page is read.
		account.finish();
		shadowOf(romme).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		AppHost.settle();
	}

	private String welcome() {
		return ((TextView) myPage().findViewById(R.id.welcometitle)).getText().toString();
	}

	@Test
	public void createAccountLogsIn() throws Exception {
		AccountActivity account = createForm();
		// The server record must hold Password.encrypt of the typed text, checked below.
		fill(account, "Dora", "Ek", "dora@example.com", "snö1", "snö1");
		type(account, R.id.skipass, "SK-0100-0000-1004");
		((CheckBox) account.findViewById(R.id.shownameinchart)).setChecked(false);
		click(account.findViewById(R.id.button_register));
		JSONObject dora = user("dora@example.com");
		assertEquals(Password.encrypt("snö1"), dora.getString("Password"));
		assertEquals("SK-0100-0000-1004", dora.getString("ChipId"));
		assertFalse(dora.getBoolean("ShowOnTopList"));
		assertTrue(account.isFinishing());
		assertEquals(RommeActivity.ACCOUNT_CREATED, shadowOf(account).getResultCode());
		// The result goes straight to My page's onActivityResult with the saved request code, not
		// through RommeActivity, and must switch My page to Dora's account view.
		myPage().onActivityResult(request.requestCode, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		AppHost.settle();
		assertEquals("Välkommen Dora", welcome());
		assertTrue(myPage().findViewById(R.id.useraccount).isShown());
	}

	@Test
	public void createNamesMissingFieldsAndRefusesOtherPasswordsAndTakenAddress() throws Exception {
		AccountActivity account = createForm();
		// Only the first name is filled, so the toast names the four empty fields in form order.
		fill(account, "Dora", "", "", "", "");
		click(account.findViewById(R.id.button_register));
		assertTrue(toast(), toast().contains("Fälten Efternamn, E-post, Lösenord, Upprepa lösenord måste fyllas i"));
		fill(account, "Dora", "Ek", "dora@example.com", "snö1", "snö2");
		click(account.findViewById(R.id.button_register));
		assertTrue(toast(), toast().contains(account.getString(R.string.password_not_matching)));
		// Mismatched passwords are refused before anything reaches the server.
		assertNull(user("dora@example.com"));
		// This address already belongs to a user, so the server refuses it and the form stays
		// open.
		fill(account, "Dora", "Ek", "anna@example.com", "snö1", "snö1");
		click(account.findViewById(R.id.button_register));
		assertTrue(toast(), toast().contains("E-postadressen används redan"));
		assertFalse(account.isFinishing());
		// All three attempts were refused, so the users list keeps its count of 3.
		assertEquals(3, ResortServer.data.getJSONArray("users").length());
	}

	@Test
	public void editAccountRefreshesMyPage() throws Exception {
		AccountActivity account = editForm();
		// The edit form comes filled from Anna's account, with the address locked and the chart
		// checkbox as stored.
		assertEquals("Anna", ((TextView) account.findViewById(R.id.firstname)).getText().toString());
		assertEquals("anna@example.com", ((TextView) account.findViewById(R.id.emailaddress)).getText().toString());
		assertFalse(account.findViewById(R.id.emailaddress).isEnabled());
		assertTrue(((CheckBox) account.findViewById(R.id.shownameinchart)).isChecked());
		type(account, R.id.firstname, "Annika");
		((CheckBox) account.findViewById(R.id.shownameinchart)).setChecked(false);
		click(account.findViewById(R.id.button_register));
		assertTrue(toast(), toast().contains(account.getString(R.string.account_updated)));
		JSONObject anna = user("anna@example.com");
		assertEquals("Annika", anna.getString("FirstName"));
		assertFalse(anna.getBoolean("ShowOnTopList"));
		// Empty password fields leave the stored password as it was.
		assertEquals(Password.encrypt("hemlig"), anna.getString("Password"));
		// My page keeps the old name until the form's result reaches RommeActivity through back().
		assertEquals("Välkommen Anna", welcome());
		back(account);
		assertEquals("Välkommen Annika", welcome());
	}

	/**
	 * Answers the current-password dialog the register click opened by typing current into its
	 * password field and pressing the positive button.
	 */
	private void confirmWith(String current) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(current);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	@Test
	public void newPasswordNeedsTheCurrentOne() throws Exception {
		AccountActivity account = editForm();
		type(account, R.id.password, "ny1");
		type(account, R.id.password2, "ny1");
		click(account.findViewById(R.id.button_register));
		// A wrong current password fails the update and leaves the stored hash unchanged.
		confirmWith("fel");
		assertTrue(toast(), toast().contains(account.getString(R.string.account_updated_fail)));
		assertEquals(Password.encrypt("hemlig"), user("anna@example.com").getString("Password"));
		click(account.findViewById(R.id.button_register));
		confirmWith("hemlig");
		assertTrue(toast(), toast().contains(account.getString(R.string.account_updated)));
		assertEquals(Password.encrypt("ny1"), user("anna@example.com").getString("Password"));
		// The new plain password replaces the saved credential, so a later automatic login uses
		// it.
		assertEquals("ny1", PreferenceManager.getDefaultSharedPreferences(account).getString("password", ""));
	}

	@Test
	public void chosenPictureIsUploadedAndShown() throws Exception {
		AccountActivity account = editForm();
		click(account.findViewById(R.id.button_photo));
		IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File file = new File(account.getCacheDir(), "vald.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 40x30 JPEG, so its size can be checked after the upload round trip.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri chosen = Uri.parse("content://bilder/vald.jpg");
		// The shadow content resolver serves the file's bytes for this made-up content URI.
		shadowOf(account.getContentResolver()).registerInputStream(chosen, new FileInputStream(file));
		shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		click(account.findViewById(R.id.button_register));
		// Register uploads the picture; its new image id, different from "anna.jpg", is saved in
		// preferences and on Anna's server record.
		String guid = PreferenceManager.getDefaultSharedPreferences(account).getString("ImageGuid", "");
		assertNotEquals("anna.jpg", guid);
		assertEquals(guid, user("anna@example.com").getString("ImageGuid"));
		// The server keeps images as Base64 under their id; decoding shows the upload kept its
		// 40x30 size.
		BufferedImage up = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(ResortServer.data.getJSONObject("images").getString(guid))));
		assertEquals("40x30", up.getWidth() + "x" + up.getHeight());
		back(account);
		Bitmap shown = ((BitmapDrawable) ((ImageView) myPage().findViewById(R.id.userpic)).getDrawable()).getBitmap();
		assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
	}

	@Test
	public void croppedPictureInExtrasIsUploaded() throws Exception {
		AccountActivity account = editForm();
		click(account.findViewById(R.id.button_photo));
		IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
		// This picker result carries the bitmap itself in the "data" extra, with no URI.
		shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		click(account.findViewById(R.id.button_register));
		String guid = PreferenceManager.getDefaultSharedPreferences(account).getString("ImageGuid", "");
		BufferedImage up = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(ResortServer.data.getJSONObject("images").getString(guid))));
		assertEquals("40x30", up.getWidth() + "x" + up.getHeight());
	}

	@Test
	public void updateEndingAfterTheFormIsGoneStillTells() {
		start(true);
		shadowOf(romme).clickMenuItem(R.id.account);
		ActivityController<AccountActivity> form = Robolectric.buildActivity(AccountActivity.class, shadowOf(romme).getNextStartedActivityForResult().intent).setup();
		AppHost.settle();
		// Register is clicked without settling, and the form is destroyed while the update still
		// runs; the toast must still appear once the work ends.
		form.get().findViewById(R.id.button_register).performClick();
		form.pause().stop().destroy();
		AppHost.settle();
		assertTrue(toast(), toast().contains(romme.getString(R.string.account_updated)));
	}

	@Test
	public void sharingWithoutModeOpensCreateForm() {
		start(false);
		// An ACTION_SEND Intent has no mode extra, and the form falls back to create mode.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Hej")).setup().get();
		assertEquals(account.getString(R.string.create_account), ((TextView) account.findViewById(R.id.accounttitle)).getText().toString());
	}

	@Test
	public void skipassNumberIsChecked() {
		AccountActivity account = createForm();
		// Clicking the skipass field opens SkipassTypeActivity for a result instead of editing in
		// place.
		click(account.findViewById(R.id.skipass));
		IntentForResult open = shadowOf(account).getNextStartedActivityForResult();
		SkipassTypeActivity skipass = Robolectric.buildActivity(SkipassTypeActivity.class, open.intent).setup().get();
		// This number is refused with a toast, and the screen stays open.
		type(skipass, R.id.skipass, "SK-0100-0000-9999");
		click(skipass.findViewById(R.id.button_save));
		assertTrue(toast(), toast().contains(skipass.getString(R.string.invalid_skipass)));
		assertFalse(skipass.isFinishing());
		// Lowercase and spaces are accepted, and the text comes back to the form exactly as typed.
		type(skipass, R.id.skipass, "sk 0100 0000 1005");
		click(skipass.findViewById(R.id.button_save));
		assertTrue(skipass.isFinishing());
		shadowOf(account).receiveResult(open.intent, shadowOf(skipass).getResultCode(), shadowOf(skipass).getResultIntent());
		assertEquals("sk 0100 0000 1005", ((TextView) account.findViewById(R.id.skipass)).getText().toString());
	}

	@Test
	public void infoButtonShowsHelpText() {
		AccountActivity account = createForm();
		click(account.findViewById(R.id.moreinfo1));
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
		assertTrue(text.isShown());
		assertEquals("Fyll i namn, e-post och lösenord.\nSkipassnumret står på ditt kort.", text.getText().toString());
	}
}
