/*
 * Checks the start screen and the page cache. The first test starts the app and reads the tab
 * widget, the flow's selected page, its title indicator and the screen size. The second test loads
 * one service page through JsonCache many times and counts the process's open file descriptors
 * before and after.
 */
package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import com.renbevan.utils.JsonCache;

import java.io.File;

import org.junit.Test;
import org.taptwo.android.widget.TitleFlowIndicator;

public class StartTest extends AppTestBase {

	@Test
	public void opensWithFourTabsAndMyPage() {
		start(false);
		TabWidget tabs = romme.getTabHost().getTabWidget();
		String[] names = {"my_romme", "skipass", "food_guide", "facebook"};
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++) {
			// Each label is looked up by resource name, so the names array must list string
			// resource names in tab order.
			String expected = romme.getString(romme.getResources().getIdentifier(names[i], "string", romme.getPackageName()));
			assertEquals(expected, ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
		}
		assertEquals(2, myPage().getFlow().getSelectedItemPosition());
		assertEquals(romme.getString(R.string.start_title), ((TitleFlowIndicator) myPage().findViewById(R.id.viewflowindic)).getText().toString());
		assertTrue(myPage().findViewById(R.id.login).isShown());
		assertTrue(RommeActivity.getAppHeight(romme) > RommeActivity.getAppWidth(romme));
	}

	@Test
	public void cachedPagesCloseTheirFiles() {
		start(false);
		JsonCache cache = new JsonCache(romme, 0);
		String url = RommeActivity.BASE_WIM_SERVICE_PATH + "GetPageText?pageID=65691&sortIDs=2";
		String page = cache.loadFile(url);
		// The descriptors are counted after the first load, so that load's own files are not
		// counted; it may also have fetched the page.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			assertEquals(page, cache.loadFile(url));
		}
		// This fails only if about one descriptor per load stays open.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}
}
