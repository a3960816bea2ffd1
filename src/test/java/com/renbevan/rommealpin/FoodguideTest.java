package com.renbevan.rommealpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ResortServer;

public class FoodguideTest extends AppTestBase {

	private FoodguideActivity food;
	private FoodguideActivity.FoodCarousel fc;

	private void openFood() {
		start(false);
		food = (FoodguideActivity) AppHost.showTab(romme, 2);
		fc = ReflectionHelpers.getField(food, "fc");
	}

	/** One frame, drawn as the surface's threads would (HOST.md). */
	private Canvas frame() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		fc.doDraw(canvas);
		return canvas;
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		fc.onTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
	}

	/** A finger down at from, two moves to to, each followed by a frame, then up. */
	private void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, (from + to) / 2);
		frame();
		touch(MotionEvent.ACTION_MOVE, to);
		frame();
		touch(MotionEvent.ACTION_UP, to);
	}

	/** Taps the middle of the screen and returns the Intent that started. */
	private Intent tap() {
		touch(MotionEvent.ACTION_DOWN, 160);
		touch(MotionEvent.ACTION_UP, 160);
		Intent intent = shadowOf(romme).getNextStartedActivity();
		return intent != null ? intent : shadowOf(food).getNextStartedActivity();
	}

	@Test
	public void cardsFromServerDrawnAsFan() {
		openFood();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Canvas canvas = frame();
		// Each card, with the server's picture on it, is drawn turned into the fan.
		String drawn = ShadowCanvas.visualize(canvas);
		assertEquals(3, drawn.split("compressed as JPEG").length - 1);
		assertTrue(drawn.contains("rotate=-30.0") && drawn.contains("rotate=-15.0") && drawn.contains("rotate=0.0"));
		assertEquals(1, shadowOf(canvas).getTextHistoryCount());
		assertEquals(food.getString(R.string.restaurants), shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals(3, shadowOf(canvas).getCirclePaintHistoryCount());
	}

	@Test
	public void dragTurnsFanToAnotherCard() {
		openFood();
		SoundPool sounds = ReflectionHelpers.getField(food, "soundPool");
		shadowOf(sounds).notifyResourceLoaded(R.raw.card, true);
		frame();
		drag(250, 50);
		// The next press ends the snap, which plays the card sound.
		Intent intent = tap();
		assertEquals("Dalkrogen", intent.getStringExtra("title"));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.card));

		shadowOf(sounds).clearPlayed();
		PreferenceManager.getDefaultSharedPreferences(food).edit().putBoolean("enable_audio", false).commit();
		drag(50, 250);
		assertEquals("Toppstugan", tap().getStringExtra("title"));
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.card));
	}

	@Test
	public void tapOpensRestaurantWithMenu() throws Exception {
		openFood();
		frame();
		Intent intent = tap();
		assertEquals(RestaurantActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("ID", 0));
		assertEquals("http://www.resort.example/bilder/restauranger/toppstugan.jpg", intent.getStringExtra("image"));

		RestaurantActivity restaurant = Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
		AppHost.settle();
		assertEquals("Toppstugan", text(restaurant, R.id.title));
		assertEquals("Värm dig med kaffe, våfflor och soppa med utsikt över backarna.", text(restaurant, R.id.text));
		assertEquals("10.00 - 15.30", text(restaurant, R.id.open_value));
		Bitmap picture = ((BitmapDrawable) ((ImageView) restaurant.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(64, picture.getWidth());
		assertEquals(View.VISIBLE, restaurant.findViewById(R.id.menu_title).getVisibility());
		LinearLayout menu = (LinearLayout) restaurant.findViewById(R.id.menu);
		assertEquals(3, menu.getChildCount());
		LinearLayout row = (LinearLayout) menu.getChildAt(0);
		LinearLayout head = (LinearLayout) row.getChildAt(0);
		assertEquals("VÅFFLA MED SYLT", ((TextView) head.getChildAt(0)).getText().toString());
		assertEquals("65 kr", ((TextView) head.getChildAt(1)).getText().toString());
		assertEquals("Med grädde och sylt.", ((TextView) row.getChildAt(1)).getText().toString());

		ResortServer.data.getJSONArray("restaurants").getJSONObject(2).put("Menu", new JSONArray());
		restaurant = Robolectric.buildActivity(RestaurantActivity.class, intent.putExtra("ID", 3)).setup().get();
		AppHost.settle();
		assertEquals(View.GONE, restaurant.findViewById(R.id.menu_title).getVisibility());
		assertEquals(0, ((LinearLayout) restaurant.findViewById(R.id.menu)).getChildCount());

		// Closed while its picture loads: the menu task that follows ends without a crash.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		synchronized (ResortServer.class) {
			Robolectric.buildActivity(RestaurantActivity.class, intent.putExtra("image", "http://www.resort.example/bilder/restauranger/ny.jpg")).setup().destroy();
		}
		AppHost.settle();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void pressAfterCancelledTouchOpensCard() {
		openFood();
		frame();
		// The system takes the gesture over: it ends with a cancel, not an up.
		touch(MotionEvent.ACTION_DOWN, 160);
		touch(MotionEvent.ACTION_CANCEL, 160);
		assertEquals("Toppstugan", tap().getStringExtra("title"));
	}

	/** A food guide made anew under the same start, as when the system has closed the tab's own. */
	private ActivityController<FoodguideActivity> anotherFood() {
		ActivityController<FoodguideActivity> tab = Robolectric.buildActivity(FoodguideActivity.class);
		shadowOf(tab.get()).setParent(romme);
		return tab;
	}

	@Test
	public void pausedDuringFirstLoadLeavesNoLoader() {
		start(false);
		// The tab host laid out, as a phone's is when a tab is picked.
		View host = romme.findViewById(android.R.id.tabhost);
		romme.getTabHost().layout(0, 0, host.getWidth(), host.getHeight());
		ActivityController<FoodguideActivity> tab = anotherFood();
		// The server answers only after the tab has paused and resumed.
		synchronized (ResortServer.class) {
			tab.setup().pause().resume();
		}
		AppHost.settle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void pictureThatFailedToDecodeIsFetchedAgain() throws Exception {
		start(false);
		// The first restaurant's picture comes as bytes that decode to no image, as on a phone.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ResortServer.data.getJSONArray("restaurants").getJSONObject(0).put("Image", "/imaging/user/trasig.jpg");
		JSONObject images = ResortServer.data.getJSONObject("images").put("trasig.jpg", Base64.getEncoder().encodeToString("ingen bild".getBytes()));
		AppHost.showTab(romme, 2);
		// Once the server has the picture, a new food guide shows it.
		images.put("trasig.jpg", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(ResortServer.DIR + "placeholder.png"))));
		food = anotherFood().setup().get();
		AppHost.settle();
		fc = ReflectionHelpers.getField(food, "fc");
		// Each card has its picture: two from the cache, the first one fetched now.
		assertEquals(3, ShadowCanvas.visualize(frame()).split("\nBitmap (for file|compressed)").length - 1);
	}

	private static String text(RestaurantActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
