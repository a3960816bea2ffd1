/*
 * Hosts the app's four-tab main screen and coordinates work shared across the app. onCreate sets
 * up analytics, a JSON cache, preferences and the tabs, and may start two background tasks: one
 * fetches a first-run message and the other asks the user service for the latest version code,
 * each ending in a dialog. Child screens call public methods here that forward to a MyRommeAdapter
 * they register through setMittRommeAdapter, so that adapter must be set before onResume, the menu
 * or an update broadcast use it. onResume binds UpdateService and registers a receiver for its
 * broadcasts, while onStop and onDestroy undo both, with flags making each undo happen once.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;
import com.renbevan.utils.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

public class RommeActivity extends TabActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult here acts only on
	 * ACCOUNT_UPDATED.
	 */
	public static final int DEFAULT_CALLBACK = 3;
	public static final int ACCOUNT_CREATED = 2;
	public static final int ACCOUNT_UPDATED = 4;

	/**
	 * This folder segment is shared by the user, shop and both validation service paths, so
	 * changing it moves all of them together.
	 */
	private static final String BASE_FOLDER = "Release/Android/2.2";
	public static final String BASE_SERVICE_PATH = "http://apps.skiresort.example/" + BASE_FOLDER + "/Services/UserService.svc/";
	public static final String BASE_SHOP_PATH = "http://apps.skiresort.example/" + BASE_FOLDER + "/Services/ShopService.svc/";
	public static final String BASE_WIM_SERVICE_PATH = "http://apps.skiresort.example/webservices/Service.asmx/";
	public static final String BASE_WIM_IMAGE_PATH = "http://www.skiresort.example";
	public static final String BASE_IMAGE_PATH = "http://apps.skiresort.example/imaging/";
	public static final String SKIPASS_VALIDATION_PATH = "http://apps.skiresort.example/" + BASE_FOLDER + "/Services/AxessService.svc/CheckValid";
	public static final String SKIPASS_SHOP_VALIDATION_PATH = "http://apps.skiresort.example/" + BASE_FOLDER + "/Services/AxessService.svc/CheckValidShop";
	public static final boolean ENABLE_LOGGING = false;

	private MyRommeAdapter adapter;
	private TabHost tabs;
	/**
	 * Set in onCreate and read by GetText on its background thread instead of the value passed to
	 * execute.
	 */
	private Integer pageID;
	private boolean isLoggedIn = false;
	/**
	 * startAtSkipass comes from the launching intent, and startedAtSkipass latches so goToSkiPass
	 * switches tabs at most once per activity instance.
	 */
	public boolean startAtSkipass = false;
	public boolean startedAtSkipass = false;
	/**
	 * True when a non-empty username is stored; onResume then leaves the skipass jump to
	 * setLoggedIn instead of doing it directly.
	 */
	private boolean credentialsSaved = false;
	private Intent serviceIntent;
	/**
	 * Tracks whether bindService has run, so attachToService does not bind twice and
	 * onStop/onDestroy do not unbind without a binding.
	 */
	private boolean serviceStarted = false;
	private ServiceConnection conn;
	private boolean receiverRegistered = false;
	private ClientReceiver clientReceiver = new ClientReceiver();
	private Context context;
	/**
	 * message and gotupdate are written on background threads and read in onPostExecute on the UI
	 * thread.
	 */
	private String message;
	private boolean gotupdate = false;
	private JsonCache jsoncache;
	private SharedPreferences settings;
	private ViewFlow viewFlow;
	private SharedPreferences.Editor editor;

	/**
	 * Indexed by digit, so numberImages[7] is the image for 7; valid indexes are 0 to 9.
	 */
	public static final int[] numberImages = {R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3,
			R.drawable.number_4, R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9};

	/**
	 * Static and assigned only in onCreate; trackScreen and trackEvent need it set first.
	 */
	private static Tracker easyTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		context = this;

		// Google Analytics
		easyTracker = EasyTracker.getInstance(this);

		// Cache for JSON data
		jsoncache = new JsonCache(context, 1L);

		// Preferences
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = settings.edit();

		// The "" default means a missing username counts the same as an empty one.
		if (!TextUtils.isEmpty(settings.getString("username", ""))) {
			credentialsSaved = true;
		}

		// First run message
		if (settings.getBoolean("firstrunmsg", true)) {
			pageID = 71544;
			new GetText().execute(pageID);
		}

		// getData() is checked for null first because an ordinary launch intent carries no data
		// URI.
		if (getIntent().getData() != null && getIntent().getData().toString().contains("laddaskipass")) {
			startAtSkipass = true;
		}

		// Check for new versions every 24 hours
		if (settings.getLong("lastcheck", 0) < System.currentTimeMillis() - (1000 * 60 * 60 * 24)) {
			editor.putLong("lastcheck", System.currentTimeMillis());
			editor.commit();
			new CheckUpdate().execute(new URL[] {});
		}

		// Background service
		serviceIntent = new Intent(this, UpdateService.class);

		// Register tabs
		tabs = getTabHost();
		tabs.setBackgroundResource(R.drawable.bg_app);

		// Each tag is the localized title; goToSkiPass looks the tab up by the same
		// getString(R.string.skipass). This order also makes index 0 the MyRomme tab used by
		// setCurrentTab(0).
		setupTab(getString(R.string.my_romme), R.drawable.tab_user, (new Intent().setClass(this, MyRommeActivity.class)));
		setupTab(getString(R.string.skipass), R.drawable.tab_contact, (new Intent().setClass(this, SkipassActivity.class)));
		setupTab(getString(R.string.food_guide), R.drawable.tab_food, (new Intent().setClass(this, FoodguideActivity.class)));
		setupTab(getString(R.string.facebook), R.drawable.tab_facebook, (new Intent().setClass(this, FacebookActivity.class)));

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {

				View v = tabs.getCurrentTabView();
				// Reads the checkbox stored under "haptic_feedback" by Settings, defaulting to on
				// when it was never saved.
				if (settings.getBoolean("haptic_feedback", true)) {
					v.setHapticFeedbackEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void goToSkiPass() {
		if (startAtSkipass && !startedAtSkipass) {
			startedAtSkipass = true;
			tabs.setCurrentTabByTag(getString(R.string.skipass));
		}
	}

	/**
	 * Tracking for Google Analytics
	 * 
	 * @param screenName
	 */
	public static void trackScreen(String screenName) {
		Log.d("RommeActivity", "Track screen: " + screenName);
		// The screen name is set on the tracker itself, so later hits carry it as well; then an
		// app-view hit is sent.
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Tracking for Google Analytics
	 * 
	 * @param category
	 * @param action
	 * @param label
	 */
	public static void trackEvent(String category, String action, String label) {
		Log.d("RommeActivity", "Track event: " + category + ", " + action + ", " + label);
		easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/**
	 * These getters forward to the registered adapter and fail if none was set yet.
	 */
	public String getVertMeters() {
		return adapter.getVertMeters();
	}

	public String getPinString() {
		return adapter.getPinString();
	}

	public String getNrOfRuns() {
		return adapter.getNrOfRuns();
	}

	public void setMittRommeAdapter(MyRommeAdapter adap) {
		adapter = adap;
	}

	public MyRommeAdapter getMittRommeAdapter() {
		return adapter;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public int getBarHeight() {
		// Full display height minus the TabHost's current height; e.g. 800 - 750 = 50. Before
		// layout the TabHost height is 0, so the result is the whole display height.
		int frameHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		int tabHeight = tabs.getHeight();
		return frameHeight - tabHeight;
	}

	public void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
	}

	private void setupTab(final String tag, final int imageResId, final Intent intent) {

		View tabview = createTabView(tabs.getContext(), tag, imageResId);
		TabHost.TabSpec setContent = tabs.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		tabs.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text, final int imageResId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);

		tv.setText(text);

		ImageView image = (ImageView) view.findViewById(R.id.tabsIcon);
		image.setImageResource(imageResId);

		return view;
	}

	public void setLoggedIn(boolean status) {
		isLoggedIn = status;

		// Login status also triggers the pending skipass jump, which is how a saved-credentials
		// launch reaches that tab once login completes.
		goToSkiPass();
	}

	public void updateData() {
		adapter.updateAll();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logoutItem = menu.findItem(R.id.login);
		MenuItem editAccountItem = menu.findItem(R.id.account);

		// Logged in, the login item becomes a logout action and account editing is enabled; logged
		// out, the reverse.
		if (isLoggedIn) {
			logoutItem.setIcon(R.drawable.ic_menu_remove);
			logoutItem.setTitle(R.string.logout);
			editAccountItem.setEnabled(true);
		} else {
			logoutItem.setIcon(R.drawable.ic_menu_add);
			logoutItem.setTitle(R.string.login);
			editAccountItem.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.faq:
			intent = new Intent().setClass(this, FAQActivity.class);
			startActivity(intent);
			return true;
		case R.id.account:
			Logger.log("AccountActivity");
			intent = new Intent().setClass(this, AccountActivity.class);
			intent.putExtra("mode", "edit");
			startActivityForResult(intent, ACCOUNT_UPDATED);
			return true;
		case R.id.update:
			updateData();
			return true;
		case R.id.login:
			// The view flow is reset to its start view and tab 0 is shown, whether logging in or
			// out.
			viewFlow.setSelection(MyRommeActivity.STARTVIEW);
			if (isLoggedIn) {
				adapter.logOut();
				tabs.setCurrentTab(0);
			} else {
				adapter.logIn();
				tabs.setCurrentTab(0);
			}
			return true;
		case R.id.settings:

			intent = new Intent().setClass(this, Settings.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("RommeActivity - onActivityResult");
		switch (requestCode) {
		case ACCOUNT_UPDATED:
			// Only a successful account edit refreshes the user's image, name and Facebook
			// friends; other results and request codes are ignored.
			if (resultCode == RESULT_OK) {
				Logger.log("Account updated");
				adapter.updateUserImage();
				adapter.updateUserName();
				adapter.updateFacebookFriends();
			}
			break;
		default:
			break;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The binding is redone on each resume because onStop releases it.
		attachToService();
		adapter.checkOverlay();

		if (!credentialsSaved) {
			goToSkiPass();
		}
	}

	@Override
	protected void onStop() {
		// Unbinding and unregistering here pairs with onResume; the flags keep onDestroy from
		// repeating them after onStop.
		if (serviceStarted) {
			unbindService(conn);
			serviceStarted = false;
		}
		unregisterReceiver();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (serviceStarted) {
			unbindService(conn);
			serviceStarted = false;
		}
		unregisterReceiver();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void registerReceiver() {
		// Calls the Context overload with a receiver and filter, not this no-argument method.
		registerReceiver(clientReceiver, new IntentFilter(UpdateService.BROADCAST_UPDATE));
		receiverRegistered = true;
	}

	private void unregisterReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(clientReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * A new ServiceConnection is created for each bind, and the same object is kept in conn for
	 * the matching unbindService.
	 */
	private void attachToService() {
		if (!serviceStarted) {
			conn = new ServiceConnection() {
				public void onServiceConnected(ComponentName cName, IBinder binder) {
					Logger.log("Connected to service");
				}

				public void onServiceDisconnected(ComponentName cName) {
					Logger.log("Disconnected from service");
				}
			};
			bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
			serviceStarted = true;

			registerReceiver();
		}
	}

	/**
	 * Each update broadcast from UpdateService refreshes all adapter data on the main thread.
	 */
	private class ClientReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("Received update broadcast");
			updateData();
		}
	}

	/**
	 * gotupdate changes only when a response is read and parsed; on a network or parse error it
	 * keeps its previous value, false at start.
	 */
	private class CheckUpdate extends AsyncTask<URL, Integer, Long> {

		@Override
		protected Long doInBackground(URL... params) {
			HttpClient httpClient = new DefaultHttpClient();
			// Both connect and read timeouts are 30000 ms, that is 30 seconds.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			HttpResponse response = null;
			JSONObject json = new JSONObject();

			try {
				HttpPost post = new HttpPost(RommeActivity.BASE_SERVICE_PATH + "GetLatestVersion");
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				// The request body is {"platformType":"android"}.
				json.put("platformType", "android");
				StringEntity se = new StringEntity(json.toString());
				Logger.log("GetLatestVersion\n" + json.toString(1));
				post.setEntity(se);
				response = httpClient.execute(post);
			} catch (Exception e) {
				Logger.log(e.toString());
			}

			if (response != null) {
				InputStream in;
				try {
					in = response.getEntity().getContent();

					String result = RestClient.convertStreamToString(in);

					Logger.log(result);

					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("GetLatestVersionResult\n" + jsondata.toString(1));

						if (jsondata != null) {
							// isNull is true both for a missing key and for a JSON null, and both
							// leave gotupdate false.
							if (!jsondata.isNull("GetLatestVersionResult")) {
								int lastversion = jsondata.getInt("GetLatestVersionResult");

								PackageManager manager = context.getPackageManager();
								PackageInfo info;
								try {
									info = manager.getPackageInfo(context.getPackageName(), 0);
									// For example, a server value of 15 against an installed
									// versionCode of 14 sets gotupdate; 14 against 14 does not.
									if (lastversion > info.versionCode) {
										gotupdate = true;
									} else {
										gotupdate = false;
									}
								} catch (PackageManager.NameNotFoundException e) {
									gotupdate = false;
									e.printStackTrace();
								}
							} else {
								Logger.log(result);
								gotupdate = false;
							}
						}
					}
				} catch (IllegalStateException e) {
					Logger.log(e.toString());
				} catch (IOException e) {
					Logger.log(e.toString());
				} catch (JSONException e) {
					Logger.log(e.toString());
				}
			}
			// The return value is unused; the outcome travels through gotupdate.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			postCheckUpdate();
		}

		protected void onPreExecute() {
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute, so the dialog can be shown directly.
	 */
	private void postCheckUpdate() {
		if (gotupdate) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.update, (ViewGroup) findViewById(R.layout.update));
			AlertDialog.Builder builder = new AlertDialog.Builder(RommeActivity.this);

			builder.setTitle(getResources().getString(R.string.update_title));
			builder.setView(layout);
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The Yes button opens this app's store page by package id; No just dismisses.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.renbevan.rommealpin"));
					startActivity(intent);
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.create().show();
		}
	}

	private class GetText extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... params) {
			message = HelpPop.pageText(jsoncache, BASE_WIM_SERVICE_PATH, String.valueOf(pageID));
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			postGetText();
		}

		protected void onPreExecute() {
			// Cleared before each run so an earlier text is never shown if the fetch returns
			// nothing.
			message = "";
		}
	}

	private void postGetText() {
		// An empty or null result shows no dialog, so the first-run flag stays set and the fetch
		// repeats next launch.
		if (!TextUtils.isEmpty(message)) {
			runOnUiThread(new Runnable() {
				public void run() {

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.welcome, (ViewGroup) ((Activity) context).findViewById(R.layout.welcome));

					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(Html.fromHtml(message));

					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setTitle(getResources().getString(R.string.firstrun_title));
					builder.setView(layout);
					builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only here is the first-run flag cleared; dismissing the dialog
							// another way keeps it.
							editor.putBoolean("firstrunmsg", false);
							editor.commit();
						}
					});

					builder.create().show();
				}
			});
		}
	}

	/**
	 * Static helpers measure the default display for any context, not this activity's window.
	 */
	public static int getAppHeight(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getHeight();
	}

	public static int getAppWidth(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth();
	}
}
