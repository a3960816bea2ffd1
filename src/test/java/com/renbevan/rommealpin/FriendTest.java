/*
 * Checks the friend screen that opens from a buddy row on My page. The test logs in as a user
 * whose only linked buddy is Bertil, follows the Intent that the click records, and reads the
 * screen's name, last ski day, digit-image counters and pin grid. digits() turns a row of
 * ImageViews back into a number by matching each drawable against RommeActivity.numberImages.
 * daysAgo() formats dates relative to the current day, so the expectations follow the clock. The
 * test then trims the shared stub server data and rebuilds the activity from the same Intent.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ResortServer;

public class FriendTest extends AppTestBase {

	/** The number shown by a row of digit images, left to right. */
	private static String digits(FriendActivity friend, String box, int count) {
		// Looks up the views box_number_1 to box_number_count by name and appends one decimal
		// digit per view, so box "today_runs" with count 3 gives a zero-padded string such as
		// "002".
		String number = "";
		for (int i = 1; i <= count; i++) {
			ImageView digit = (ImageView) friend.findViewById(friend.getResources().getIdentifier(box + "_number_" + i, "id", friend.getPackageName()));
			int d = 0;
			// Scans the ten number images for the one whose resource id matches the drawable; if
			// none matches, d stops at 10 and "10" is appended, which makes the result longer and
			// fails the comparison.
			while (d < 10 && RommeActivity.numberImages[d] != shadowOf(digit.getDrawable()).getCreatedFromResId()) {
				d++;
			}
			number += d;
		}
		return number;
	}

	private static String daysAgo(int days, String pattern) {
		// Uses noon of the day that many days back in the system zone, so the instant sits well
		// inside that calendar day before it is formatted with the given pattern.
		return new SimpleDateFormat(pattern).format(Date.from(LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
	}

	@Test
	public void buddysFiguresAndPins() throws Exception {
		// Cecilia has a Facebook link; of the others only Bertil has one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", "cecilia@example.com").putString("password", "cecilia1").commit();
		// The credentials above are written with commit() rather than apply(), so they are already
		// stored when start runs.
		start(false);
		// Position 0 of the page flow holds the buddies list, fbfriends.
		myPage().getFlow().setSelection(0);
		LinearLayout buddies = (LinearLayout) myPage().findViewById(R.id.fbfriends);
		assertEquals(1, buddies.getChildCount());
		click(buddies.getChildAt(0));
		// The click only records the Intent, so the test builds FriendActivity from it and runs it
		// through setup before settling.
		Intent intent = shadowOf(myPage()).getNextStartedActivity();
		FriendActivity friend = Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
		AppHost.settle();

		assertEquals("Bertil\nEk", ((TextView) friend.findViewById(R.id.name)).getText().toString());
		assertEquals(daysAgo(2, "d MMM"), ((TextView) friend.findViewById(R.id.latest_text_value)).getText().toString());
		// Runs and day counts use three digit images and vertical metres use six; the order is
		// today, latest day, then season.
		String[] figures = {digits(friend, "today_runs", 3), digits(friend, "today_vert", 6), digits(friend, "latest_runs", 3),
				digits(friend, "latest_vert", 6), digits(friend, "season_runs", 3), digits(friend, "season_vert", 6), digits(friend, "season_days", 3)};
		// Read as today 2 runs and 225 m, latest day 3 runs and 800 m, season 11 runs and 2785 m
		// over 3 days.
		assertEquals(Arrays.asList("002", "000225", "003", "000800", "011", "002785", "003"), Arrays.asList(figures));

		List<String> pins = new ArrayList<String>();
		List<LinearLayout> boxes = new ArrayList<LinearLayout>();
		ViewGroup grid = (ViewGroup) friend.findViewById(R.id.badgegrid);
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				LinearLayout box = (LinearLayout) row.getChildAt(c);
				boxes.add(box);
				// In each pin box, child 1 is the title and child 2 is either the date the pin was
				// taken or the not-taken text; they are joined with "|".
				pins.add(((TextView) box.getChildAt(1)).getText() + "|" + ((TextView) box.getChildAt(2)).getText());
			}
		}
		String taken = daysAgo(20, "dd MMM yyyy"), not = friend.getString(R.string.not_taken);
		assertEquals(Arrays.asList("FÖRSTA ÅKET|" + taken, "TUSEN METER|" + taken, "ALLA LIFTAR|" + not, "TIDIG FÅGEL|" + not, "FEM DAGAR|" + not), pins);

		// Index 3 is TIDIG FÅGEL, the fourth box in grid order; its dialog shows the title in
		// normal case plus the description.
		click(boxes.get(3));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tidig fågel", shadowOf(dialog).getTitle().toString());
		assertEquals("Åk före klockan nio.", ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString());

		// With no ski day before today, today's and the season's metres still show.
		JSONArray rides = ResortServer.data.getJSONArray("rides");
		// Walks backwards so removing an entry does not shift the indices still to be visited; it
		// drops every ride of the chip ending in 1002 except today's.
		for (int i = rides.length() - 1; i >= 0; i--) {
			if (rides.getJSONObject(i).getString("chip").endsWith("1002") && rides.getJSONObject(i).getInt("daysBack") > 0) {
				rides.remove(i);
			}
		}
		// A new activity built from the same Intent is needed to load the trimmed data.
		friend = Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
		AppHost.settle();
		// Latest-day metres fall to zero, while the season total equals today's 225 m.
		assertEquals(Arrays.asList("000225", "000000", "000225"), Arrays.asList(digits(friend, "today_vert", 6), digits(friend, "latest_vert", 6), digits(friend, "season_vert", 6)));
	}
}
