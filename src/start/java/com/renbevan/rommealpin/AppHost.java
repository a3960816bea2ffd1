package com.renbevan.rommealpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ResortServer;

/**
 * The host's part under Robolectric: what a phone's launcher, TabHost and service binding do for
 * the app (see ../shared/HOST.md). It starts the resort's server replacement, then RommeActivity
 * with the current tab's activity inside its tab content, and creates the bound UpdateService.
 */
public final class AppHost {

	private static final List<ActivityController<? extends Activity>> tabs = new ArrayList<ActivityController<? extends Activity>>();

	private AppHost() {
	}

	/** Starts the app as the launcher would, with the given Intent (its data may hold a deep link). */
	public static RommeActivity start(Intent intent) {
		ResortServer.start();
		ResortServer.reset();
		tabs.clear();
		intent.setClass(RuntimeEnvironment.getApplication(), RommeActivity.class);
		ActivityController<RommeActivity> romme = Robolectric.buildActivity(RommeActivity.class, intent).create().start();
		// Robolectric's TabHost keeps the tabs to itself: put their indicators in the TabWidget.
		TabHost host = romme.get().getTabHost();
		ReflectionHelpers.setField(host, "mTabWidget", host.getTabWidget());
		List<TabHost.TabSpec> real = ReflectionHelpers.getField(host, "mTabSpecs");
		for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(host), "tabSpecs")) {
			real.add(spec);
			View indicator = shadowOf(spec).getIndicatorAsView();
			host.removeView(indicator);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			host.getTabWidget().addView(indicator);
		}
		showTab(romme.get(), 0);
		romme.postCreate(null).resume().visible();
		Robolectric.buildService(UpdateService.class).create();
		settle();
		return romme.get();
	}

	public static RommeActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Makes tab index current and starts or resumes its activity there, pausing the one shown before. */
	public static Activity showTab(RommeActivity romme, int index) {
		TabHost host = romme.getTabHost();
		ActivityController<? extends Activity> shown = tab(host.getCurrentTab());
		if (shown != null) {
			if (index == host.getCurrentTab()) {
				return shown.get();
			}
			shown.pause();
			shown.get().getWindow().getDecorView().setVisibility(View.GONE);
		}
		ReflectionHelpers.setField(host, "mCurrentTab", index);
		host.getTabWidget().setCurrentTab(index);
		host.setCurrentTab(index);
		while (tabs.size() <= index) {
			tabs.add(null);
		}
		ActivityController<? extends Activity> child = tabs.get(index);
		if (child == null) {
			Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
			// A phone's TabHost is laid out when a tab is picked; Robolectric's getTabHost() is a detached one.
			View laidOut = romme.findViewById(android.R.id.tabhost);
			host.layout(0, 0, laidOut.getWidth(), laidOut.getHeight());
			child = Robolectric.buildActivity(classOf(intent), intent);
			shadowOf(child.get()).setParent(romme);
			tabs.set(index, child);
			child.create().start().postCreate(null).resume();
			((FrameLayout) romme.findViewById(android.R.id.tabcontent)).addView(child.get().getWindow().getDecorView());
		} else {
			child.resume();
			child.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
		}
		settle();
		return child.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The started activity of tab index, or null. */
	public static ActivityController<? extends Activity> tab(int index) {
		return index < tabs.size() ? tabs.get(index) : null;
	}

	/** Runs the main looper until the background work (AsyncTasks, image threads) is done. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 300 && quiet < 3; i++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| serialTaskPending() || imageThreadsRunning();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			if (busy) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** AsyncTask's serial executor holds a task from execute() until it is done, before the pool shows it. */
	private static boolean serialTaskPending() {
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
		}
	}

	private static boolean imageThreadsRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.renbevan.utils.ImageLoader")) {
					return true;
				}
			}
		}
		return false;
	}
}
