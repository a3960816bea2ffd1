/*
 * Tests the toplist screen, which is opened from the toplist button on my page and fed by
 * ResortServer's in-memory data. Each test opens the screen through open(), then reads the list's
 * rows as "position|name|metres|runs" text through rows(). The tests switch between the four list
 * buttons, replace the server's rides before an update, or hold the server's lock so that an
 * answer arrives only after a scroll. Changes to ResortServer.data apply only to requests made
 * after the change.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import stubserver.ResortServer;

public class ToplistTest extends AppTestBase {

	/** Opens the toplists from My ski day's button, as Anna. */
	private ToplistActivity open() {
		start(true);
		// The ViewFlow stub builds a page only when it is first selected, and the toplist button
		// is on page 1, so the page must be selected before the button can be found.
		myPage().getFlow().setSelection(1);
		click(myPage().findViewById(R.id.button_toplist));
		// Robolectric records the started intent without launching it, so the activity is built
		// here from that intent.
		Intent intent = shadowOf(myPage()).getNextStartedActivity();
		assertEquals(ToplistActivity.class.getName(), intent.getComponent().getClassName());
		ToplistActivity toplist = Robolectric.buildActivity(ToplistActivity.class, intent).setup().get();
		AppHost.settle();
		return toplist;
	}

	/** The list's rows as shown, "position|name|metres|runs". */
	private static List<String> rows(ToplistActivity toplist) {
		ListView list = (ListView) toplist.findViewById(R.id.toplist);
		List<String> rows = new ArrayList<String>();
		// Only the children laid out on screen are counted, so rows beyond the screen are left
		// out. As the assertions show, the header is itself a child when the list has data, and it
		// is absent in the no-data case.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.position) + "|" + text(row, R.id.name) + "|" + text(row, R.id.vmeter) + "|" + text(row, R.id.runs));
		}
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void fourListsInOrderWithSums() {
		ToplistActivity toplist = open();
		// The header row is built from the same strings the screen uses, so the test does not
		// depend on the locale's text.
		String header = toplist.getString(R.string.position) + "|" + toplist.getString(R.string.name) + "|" + toplist.getString(R.string.meter) + "|" + toplist.getString(R.string.runs);
		// Cecilia rode most today and yesterday, but she is hidden from toplists.
		List<String> today = Arrays.asList(header, "1|Anna Berg|845|4", "2|Bertil Ek|225|2");
		assertEquals(today, rows(toplist));
		// Each step gives the button, the info text it must show and the rows it must list. The
		// walk ends back on today to check that returning gives the first list again. The best-day
		// list ranks each skier's single best day, so its figures (1760 over 1450) are not the
		// season sums.
		Object[][] walk = {
			{R.id.button_2, R.string.toplist_text_yesterday, Arrays.asList(header, "1|Anna Berg|670|3")},
			// Best day: each one's single best day of the season.
			{R.id.button_3, R.string.toplist_text_runsperday, Arrays.asList(header, "1|Bertil Ek|1760|6", "2|Anna Berg|1450|5")},
			{R.id.button_4, R.string.toplist_text_season, Arrays.asList(header, "1|Anna Berg|3895|16", "2|Bertil Ek|2785|11")},
			{R.id.button_1, R.string.toplist_text_today, today}};
		// The table mixes ids and lists, so each cell is cast back to Integer where an id is
		// needed.
		for (Object[] step : walk) {
			click(toplist.findViewById((Integer) step[0]));
			assertEquals(toplist.getString((Integer) step[1]), text(toplist.getWindow().getDecorView(), R.id.infotext));
			assertEquals(step[2], rows(toplist));
		}
	}

	@Test
	public void updateWithNoRidesShowsNoDataRow() throws Exception {
		ToplistActivity toplist = open();
		// With no rides, every user's day map is empty, so the server's toplist is an empty array
		// and the screen shows only the no-data row.
		ResortServer.data.put("rides", new JSONArray());
		// The menu is filled through the activity's own onCreateOptionsMenu, so findItem returns
		// the item the activity handles.
		RoboMenu menu = new RoboMenu(toplist);
		toplist.onCreateOptionsMenu(menu);
		toplist.onOptionsItemSelected(menu.findItem(R.id.update));
		AppHost.settle();
		assertEquals(Arrays.asList("|" + toplist.getString(R.string.no_data) + "||"), rows(toplist));
	}

	@Test
	public void scrollWhileAnotherListLoads() throws Exception {
		ToplistActivity toplist = open();
		// Twenty more skiers rode today: the season's list is longer than the screen.
		for (int i = 1; i <= 20; i++) {
			// Each added skier shows on toplists and has one ride today on lift 2 (daysBack 0).
			// Twenty extra rows plus the existing ones make the season list longer than the
			// screen.
			ResortServer.data.getJSONArray("users").put(new JSONObject().put("Id", 2000 + i).put("FirstName", "Åkare").put("LastName", "Nr " + i)
					.put("ChipId", "SK-0200-" + i).put("ShowOnTopList", true));
			ResortServer.data.getJSONArray("rides").put(new JSONObject().put("chip", "SK-0200-" + i).put("lift", 2).put("daysBack", 0));
		}
		click(toplist.findViewById(R.id.button_4));
		ListView list = (ListView) toplist.findViewById(R.id.toplist);
		// The server answers yesterday's list only after the user has scrolled.
		synchronized (ResortServer.class) {
			toplist.findViewById(R.id.button_2).performClick();
			list.scrollListBy(100);
		}
		AppHost.settle();
		// Two items are the header and the one yesterday row, so no rows of the longer season list
		// may remain after the late answer.
		assertEquals(2, list.getCount());
		// Index 1 skips the header.
		assertEquals("1|Anna Berg|670|3", rows(toplist).get(1));
	}
}
