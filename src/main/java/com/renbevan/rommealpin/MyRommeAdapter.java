/*
 * Builds the My page screens and keeps them in step with the login state and the web services. The
 * constructor inflates every page up front, so find can reach any view by id across all pages, and
 * clicks come back to onClick. Network work runs in AsyncTasks. Their doInBackground calls post or
 * getList, and their onPostExecute passes the result to a post method that updates views on the UI
 * thread. Login state lives in the default SharedPreferences under the PROFILE keys: postLogin
 * writes them, logOut removes them, and checkOverlay shows or hides views to match.
 */
package com.renbevan.rommealpin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renbevan.utils.ImageLoader;
import com.renbevan.utils.ImageTools;
import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;
import com.renbevan.utils.Password;
import com.renbevan.utils.RestClient;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.TitleProvider;

/**
 * The six pages of My page in MyRommeActivity's ViewFlow: 0 my buddies, 1 my ski day, 2 start (log
 * in, or the welcome), 3 today, 4 ski map, 5 opening hours. Each page is inflated once and kept, so
 * later updates change its views.
 */
public class MyRommeAdapter extends BaseAdapter implements TitleProvider, View.OnClickListener {
	/**
	 * Indexed in step with TITLES, and its length fixes the page count that getCount returns.
	 */
	private static final int[] LAYOUTS = {R.layout.friends, R.layout.myday, R.layout.start, R.layout.today, R.layout.slopemap, R.layout.open};
	private static final int[] TITLES = {R.string.friends, R.string.my_skiday, R.string.start_title, R.string.today, R.string.pistkarta, R.string.opening_hours};
	// My ski day's digit boxes, digits left to right, in the order SkiDay fills its values.
	private static final int[][] BOXES = {
		{R.id.today_runs_number_1, R.id.today_runs_number_2, R.id.today_runs_number_3},
		{R.id.today_vert_number_1, R.id.today_vert_number_2, R.id.today_vert_number_3, R.id.today_vert_number_4, R.id.today_vert_number_5, R.id.today_vert_number_6},
		{R.id.latest_runs_number_1, R.id.latest_runs_number_2, R.id.latest_runs_number_3},
		{R.id.latest_vert_number_1, R.id.latest_vert_number_2, R.id.latest_vert_number_3, R.id.latest_vert_number_4, R.id.latest_vert_number_5, R.id.latest_vert_number_6},
		{R.id.season_runs_number_1, R.id.season_runs_number_2, R.id.season_runs_number_3},
		{R.id.season_vert_number_1, R.id.season_vert_number_2, R.id.season_vert_number_3, R.id.season_vert_number_4, R.id.season_vert_number_5, R.id.season_vert_number_6},
		{R.id.season_days_number_1, R.id.season_days_number_2, R.id.season_days_number_3}};
	/**
	 * WEATHER_ICONS and WEATHER_TEXTS go in step by index, one slot per forecast, so at most four
	 * forecasts are shown.
	 */
	private static final int[] WEATHER_ICONS = {R.id.idag_weather_icon, R.id.weather_2nd_icon, R.id.weather_3nd_icon, R.id.weather_4nd_icon};
	private static final int[] WEATHER_TEXTS = {R.id.idag_weather_text, R.id.weather_2nd_day_text, R.id.weather_3nd_day_text, R.id.weather_4nd_day_text};
	private static final int[] WEBCAMS = {R.id.webcam1, R.id.webcam2, R.id.webcam3, R.id.webcam4};
	/**
	 * The constructor gives each of these views this adapter as its click listener, and onClick
	 * switches on the same ids.
	 */
	private static final int[] CLICKABLE = {R.id.button_login, R.id.forgot, R.id.button_create, R.id.reloadbutton, R.id.button_toplist, R.id.imageview};
	// The preference keys of the logged-in user, as the other activities read them.
	private static final String[] PROFILE = {"username", "password", "ID", "FirstName", "LastName", "EmailAddress", "ChipId", "ImageGuid", "showOnTopList", "fb_accesstoken", "fb_accessexpires", "fb_userid"};
	/**
	 * One day in ms, passed to ImageLoader with most images.
	 */
	private static final long DAY = 86400000L;

	private Context context;
	private MyRommeActivity activity;
	private SharedPreferences settings;
	private JsonCache jsoncache;
	/**
	 * Each page is created once in the constructor and handed out by getView on every call.
	 */
	private View[] pages = new View[LAYOUTS.length];
	/**
	 * Only pages 0 and 1 get an overlay.
	 */
	private View[] overlays = new View[2];
	private EditText edEmail, edPassword;
	/**
	 * Set by postSkiDay from values 0 and 1. They are null before the first update and after
	 * logOut.
	 */
	private String nrOfRuns, vertMeters;
	/**
	 * Replaced, not appended, by postSkiDay. getPinString reads it.
	 */
	private List<PinData> pins = new ArrayList<PinData>();

	public MyRommeAdapter(Context context, MyRommeActivity activity) {
		this.context = context;
		this.activity = activity;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		jsoncache = new JsonCache(context, 1L);
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int i = 0; i < pages.length; i++) {
			// All pages are inflated without a parent right away, so find and the post methods can
			// reach views on pages that are not on screen yet.
			pages[i] = inflater.inflate(LAYOUTS[i], null);
		}
		// Pages 0 and 1 get the overlay that covers them while logged out, as on the Skipass tab.
		for (int i = 0; i < overlays.length; i++) {
			LinearLayout overlay = new LinearLayout(context);
			overlay.setBackgroundColor(context.getResources().getColor(R.color.overlay));
			overlay.setClickable(true);
			overlay.setGravity(Gravity.CENTER);
			TextView ot = new TextView(context);
			ot.setText(R.string.must_be_logged_in);
			ot.setGravity(Gravity.CENTER);
			ot.setTextColor(Color.WHITE);
			ot.setTextSize(22);
			ot.setPadding(25, 0, 25, 0);
			overlay.addView(ot);
			((FrameLayout) pages[i]).addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			overlays[i] = overlay;
		}
		for (int id : CLICKABLE) {
			// Every CLICKABLE id must exist on some page, since find returns null otherwise.
			find(id).setOnClickListener(this);
		}
		edEmail = (EditText) find(R.id.useremail);
		edPassword = (EditText) find(R.id.password);
		// The views are first set to match the current state. Then, if a username is saved, the
		// user is logged in again with the saved credentials.
		checkOverlay();
		if (!TextUtils.isEmpty(settings.getString("username", ""))) {
			doLogin();
		}
	}

	public int getCount() {
		return pages.length;
	}

	public Object getItem(int position) {
		return pages[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because each position always maps to its single kept page.
		return pages[position];
	}

	public String getTitle(int position) {
		return context.getString(TITLES[position]);
	}

	/**
	 * Searches the pages in index order and returns the first view with the id, or null. Callers
	 * cast and use the result without a null check.
	 */
	private View find(int id) {
		for (View page : pages) {
			View v = page.findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private void setText(int id, CharSequence text) {
		((TextView) find(id)).setText(text);
	}

	private void haptic(View v) {
		// Haptic feedback is on unless the preference is set to false.
		if (settings.getBoolean("haptic_feedback", true)) {
			v.setHapticFeedbackEnabled(true);
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}

	public void onClick(View v) {
		haptic(v);
		switch (v.getId()) {
		case R.id.button_login:
			logIn();
			break;
		case R.id.forgot:
			forgotPassword();
			break;
		case R.id.button_create:
			Intent intent = new Intent().setClass(context, AccountActivity.class);
			intent.putExtra("mode", "create");
			// The outcome comes back to the activity through the RommeActivity.ACCOUNT_CREATED
			// request code.
			activity.startActivityForResult(intent, RommeActivity.ACCOUNT_CREATED);
			break;
		case R.id.reloadbutton:
			new SkiDay().execute(true);
			break;
		case R.id.button_toplist:
			activity.startActivity(new Intent().setClass(context, ToplistActivity.class));
			break;
		case R.id.imageview:
			activity.startActivity(new Intent().setClass(context, SlopeMapActivity.class));
			break;
		}
	}

	/**
	 * Shows what the login state allows: the overlay on pages 0 and 1 and the log-in form on page 2
	 * while logged out, the welcome while logged in.
	 */
	public void checkOverlay() {
		// Reads the state from the activity, so setLoggedIn must be called before this.
		boolean in = activity.isLoggedIn();
		for (View overlay : overlays) {
			overlay.setVisibility(in ? View.GONE : View.VISIBLE);
		}
		find(R.id.login).setVisibility(in ? View.GONE : View.VISIBLE);
		find(R.id.useraccount).setVisibility(in ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads what the pages show: today and the opening hours, and the user's day and buddies when
	 * logged in.
	 */
	public void updateAll() {
		// Today always runs, while SkiDay and Friends run only when logged in, since they need the
		// saved user ID.
		new Today().execute();
		if (activity.isLoggedIn()) {
			new SkiDay().execute(false);
			updateFacebookFriends();
		}
	}

	/** Logs in with the form's e-mail and password. */
	public void logIn() {
		// The e-mail is trimmed but the password is not, so spaces around the password count.
		String email = edEmail.getText().toString().trim();
		String password = edPassword.getText().toString();
		String missing = email.equals("") ? context.getString(R.string.email) : "";
		if (password.equals("")) {
			// With both fields empty, the two names are joined with ", " into one warning instead
			// of two.
			missing += (missing.length() > 0 ? ", " : "") + context.getString(R.string.password);
		}
		if (missing.length() > 0) {
			mustBeEntered(missing);
		} else {
			new Login().execute(email, password);
		}
	}

	/** Logs in with the saved credentials. */
	public void doLogin() {
		// The saved password is the one the user typed, so Login hashes it the same way on every
		// attempt.
		new Login().execute(settings.getString("username", ""), settings.getString("password", ""));
	}

	private void mustBeEntered(String fields) {
		Logger.toast(context, context.getString(R.string.fields) + " " + fields + " " + context.getString(R.string.must_be_entered), Logger.CODE_WARNING);
	}

	/** Asks first, then forgets the credentials, the profile and the Facebook session and shows the log-in form. */
	public void logOut() {
		new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.logout)
		.setMessage(R.string.logout_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = settings.edit();
				for (String key : PROFILE) {
					editor.remove(key);
				}
				// Only the PROFILE keys are removed, and other settings such as haptic_feedback
				// stay.
				editor.commit();
				activity.setLoggedIn(false);
				edPassword.setText("");
				// A new String array is all nulls, which postSkiDay shows as zeros in every box.
				// It also sets nrOfRuns and vertMeters to null and clears the badges.
				postSkiDay(new String[BOXES.length], "", new ArrayList<PinData>());
				postFriends(new ArrayList<FriendData>());
				checkOverlay();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	public void updateUserName() {
		setText(R.id.welcometitle, context.getString(R.string.welcome) + " " + settings.getString("FirstName", ""));
	}

	public void updateUserImage() {
		ImageView userpic = (ImageView) find(R.id.userpic);
		String image = settings.getString("ImageGuid", "");
		// With no saved image, the placeholder drawable is shown.
		if (image.equals("")) {
			userpic.setImageResource(R.drawable.userholder);
		} else {
			new ImageLoader(context, activity, ImageLoader.FORMAT_RECTANGLE).show(RommeActivity.BASE_IMAGE_PATH + "user/" + image, userpic, "user", "jpg", DAY);
		}
	}

	public void updateFacebookFriends() {
		new Friends().execute();
	}

	public String getNrOfRuns() {
		return nrOfRuns;
	}

	public String getVertMeters() {
		return vertMeters;
	}

	/** The names of the taken pins, comma separated. */
	public String getPinString() {
		// For pins named A and B this gives "A, B". With no pins it gives "".
		String names = "";
		for (PinData p : pins) {
			names += (names.length() > 0 ? ", " : "") + p.getName();
		}
		return names;
	}

	private void forgotPassword() {
		View layout = LayoutInflater.from(activity).inflate(R.layout.reset, null);
		final EditText email = (EditText) layout.findViewById(R.id.emailaddress);
		// Prefills the dialog with whatever is in the log-in e-mail field.
		email.setText(edEmail.getText());
		new AlertDialog.Builder(activity)
		.setTitle(R.string.reset_password)
		.setView(layout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String address = email.getText().toString().trim();
				if (address.equals("")) {
					mustBeEntered(context.getString(R.string.email));
				} else {
					new ResetPassword().execute(address);
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	/**
	 * Posts json to a UserService method and returns the method's result, or null when there is
	 * none or the call failed.
	 */
	private Object post(String method, JSONObject json) {
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		try {
			HttpPost post = new HttpPost(RommeActivity.BASE_SERVICE_PATH + method);
			post.setHeader("Content-Type", "application/json; charset=utf-8");
			post.setEntity(new StringEntity(json.toString(), "UTF-8"));
			Logger.log(method + "\n" + json.toString(1));
			String result = RestClient.convertStreamToString(client.execute(post).getEntity().getContent());
			Logger.log(result);
			JSONObject jsondata = new JSONObject(result);
			// The answer sits under the method name plus "Result", so "Login" reads "LoginResult".
			// A JSON null becomes a Java null.
			return jsondata.isNull(method + "Result") ? null : jsondata.get(method + "Result");
		} catch (Exception e) {
			// Any failure, whether network, timeout or bad JSON, is logged and ends in null, so
			// callers only test the type of the result.
			Logger.log(e.toString());
		}
		return null;
	}

	/** The "d" list of a Service.asmx call, or null. */
	private JSONArray getList(String call) {
		String url = RommeActivity.BASE_WIM_SERVICE_PATH + call;
		Logger.log(url);
		try {
			// Only JSONException is caught here, so a bad or non-JSON body gives null.
			return new JSONObject(jsoncache.loadFile(url)).getJSONArray("d");
		} catch (JSONException e) {
			Logger.log(e.toString());
		}
		return null;
	}

	private String pageText(int pageID) {
		return HelpPop.pageText(jsoncache, RommeActivity.BASE_WIM_SERVICE_PATH, String.valueOf(pageID));
	}

	/**
	 * Builds {"id": saved ID}. The value is "" when nobody is logged in.
	 */
	private JSONObject userJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", settings.getString("ID", ""));
		} catch (JSONException e) {
			Logger.log(e.toString());
		}
		return json;
	}

	private static String text(JSONObject jo, String key) {
		// isNull is also true for a missing key, so both cases give "". optString turns numbers
		// and booleans into their text.
		return jo.isNull(key) ? "" : jo.optString(key);
	}

	/** Formats a "/Date(ms+0100)/" value with pattern, "" for the zero date; other values stay as they are. */
	private static String date(String value, String pattern) {
		if (!value.startsWith("/Date(")) {
			return value;
		}
		long d = Long.parseLong(value.replace("/Date(", "").replace("+0100)/", "").replace("+0200)/", ""));
		return d > 0 ? new SimpleDateFormat(pattern).format(new Date(d)) : "";
	}

	private class Login extends AsyncTask<String, Integer, Object> {
		/**
		 * Kept from doInBackground so that onPostExecute can pass the typed credentials to
		 * postLogin for saving.
		 */
		private String username, password;

		protected Object doInBackground(String... credentials) {
			username = credentials[0];
			password = credentials[1];
			JSONObject json = new JSONObject();
			try {
				json.put("username", username);
				// The server gets the lower-case hex SHA-1 of the password, not the password
				// itself.
				json.put("password", Password.encrypt(password));
			} catch (JSONException e) {
				Logger.log(e.toString());
			}
			return post("Login", json);
		}

		protected void onPostExecute(Object result) {
			postLogin(username, password, result);
		}
	}

	private void postLogin(String username, String password, Object result) {
		// A null or non-object result means the call failed or timed out.
		if (!(result instanceof JSONObject)) {
			Logger.toast(context, context.getString(R.string.login_fail_timeout), Logger.CODE_ERROR);
			return;
		}
		JSONObject user = (JSONObject) result;
		// A non-null ErrorMessage means the server refused the credentials, and nothing is saved.
		if (!user.isNull("ErrorMessage")) {
			Logger.toast(context, context.getString(R.string.login_fail), Logger.CODE_WARNING);
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("ID", text(user, "Id"));
		for (String key : new String[] {"FirstName", "LastName", "EmailAddress", "ChipId", "ImageGuid"}) {
			editor.putString(key, text(user, key));
		}
		// Defaults to true when the server leaves the field out.
		editor.putBoolean("showOnTopList", user.optBoolean("ShowOnTopList", true));
		// The commit must come before SkiDay and Friends start below, since userJson reads the
		// saved ID.
		editor.commit();
		edPassword.setText("");
		activity.setLoggedIn(true);
		checkOverlay();
		updateUserName();
		updateUserImage();
		new SkiDay().execute(false);
		updateFacebookFriends();
	}

	private class ResetPassword extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... address) {
			JSONObject json = new JSONObject();
			try {
				json.put("emailAddress", address[0]);
			} catch (JSONException e) {
				Logger.log(e.toString());
			}
			// Only a result of exactly Boolean true counts as done, so null, failure or any other
			// value gives the fail toast.
			return Boolean.TRUE.equals(post("ResetPassword", json));
		}

		protected void onPostExecute(Boolean done) {
			if (done) {
				Logger.toast(context, context.getString(R.string.reset_password_result), Logger.CODE_NORMAL);
			} else {
				Logger.toast(context, context.getString(R.string.reset_password_fail), Logger.CODE_WARNING);
			}
		}
	}

	/**
	 * The user's figures (runs and metres today, on the last day and in the season, season days)
	 * and taken pins; with true it first asks the server to update the ski data.
	 */
	private class SkiDay extends AsyncTask<Boolean, Integer, Long> {
		/**
		 * Indexed like BOXES: 0 and 1 are today's runs and metres, 2 and 3 the last day's, 4 and 5
		 * the season's, and 6 the season days.
		 */
		private String[] values = new String[BOXES.length];
		private String lastDay = "";
		private List<PinData> taken = new ArrayList<PinData>();

		protected Long doInBackground(Boolean... update) {
			JSONObject json = userJson();
			if (update[0]) {
				// The result of the update is ignored, and the reads below run either way.
				post("UpdateSkiData", json);
			}
			Object result = post("GetTakenUserPins", json);
			// If the result is not an array, the loop never runs and no pins are taken.
			for (int i = 0; result instanceof JSONArray && i < ((JSONArray) result).length(); i++) {
				JSONObject pin = ((JSONArray) result).optJSONObject(i);
				// Pins whose Taken flag is false or missing are skipped.
				if (pin.optBoolean("Taken")) {
					taken.add(new PinData(text(pin, "Name"), text(pin, "Description"), RommeActivity.BASE_WIM_IMAGE_PATH + "/bilder/pins/" + text(pin, "PinId") + ".png",
							date(text(pin, "CreatedDate"), "dd MMM yyyy"), true, pin.optBoolean("New")));
				}
			}
			String[] methods = {"GetVerticalFeetToday", "GetVerticalFeetLastDay", "GetVerticalFeet"};
			for (int m = 0; m < methods.length; m++) {
				// "daysbackintime" is added to the shared json only just before the last call, so
				// it goes with GetVerticalFeet alone.
				if (m == 2) {
					try {
						json.put("daysbackintime", "200");
					} catch (JSONException e) {
						Logger.log(e.toString());
					}
				}
				result = post(methods[m], json);
				if (result instanceof JSONObject) {
					JSONObject sums = (JSONObject) result;
					// Call m fills values 2m and 2m+1, so m = 1 fills 2 and 3. A failed call
					// leaves its slots null, which show as zeros.
					values[2 * m] = text(sums, "SumRides");
					values[2 * m + 1] = text(sums, "SumVerticalFeet");
					if (m == 1) {
						// Only the last-day call gives the day label.
						lastDay = date(text(sums, "Date"), "d MMM");
					} else if (m == 2) {
						values[6] = text(sums, "UniqueDays");
					}
				}
			}
			return null;
		}

		protected void onPostExecute(Long result) {
			postSkiDay(values, lastDay, taken);
		}
	}

	private void postSkiDay(String[] values, String lastDay, List<PinData> taken) {
		nrOfRuns = values[0];
		vertMeters = values[1];
		// Each box shows its value's last digits, right aligned, zeros in front.
		for (int b = 0; b < BOXES.length; b++) {
			String value = values[b] == null ? "" : values[b];
			for (int i = 0; i < BOXES[b].length; i++) {
				// Aligns the value to the right. With "1234" in six boxes, c runs from -2 to 3, so
				// the boxes show 0,0,1,2,3,4. With "12345" in three boxes, c runs from 2 to 4, so
				// they show 3,4,5.
				int c = value.length() - BOXES[b].length + i;
				// A position before the value, or a character that is not a digit (digit gives
				// -1), shows 0.
				int digit = c < 0 ? 0 : Math.max(0, Character.digit(value.charAt(c), 10));
				((ImageView) find(BOXES[b][i])).setImageResource(RommeActivity.numberImages[digit]);
			}
		}
		Calendar now = Calendar.getInstance();
		// The season starts in November. A date from November on gives the current year, and any
		// earlier month gives the year before.
		int year = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) >= Calendar.NOVEMBER ? 0 : 1);
		setText(R.id.today_text_value, new SimpleDateFormat("d MMM").format(now.getTime()).toUpperCase());
		setText(R.id.latest_text_value, lastDay.toUpperCase());
		// The second year keeps two digits with zero padding, so a first year ending in 09 gives
		// "…09 / 10".
		setText(R.id.season_text_value, year + " / " + String.format("%02d", (year + 1) % 100));
		pins = taken;
		TableLayout badges = (TableLayout) find(R.id.badges);
		// Clearing first stops repeated updates from adding the same badges again.
		badges.removeAllViews();
		find(R.id.nobadges).setVisibility(pins.isEmpty() ? View.VISIBLE : View.GONE);
		TableRow row = null;
		for (int i = 0; i < pins.size(); i++) {
			final PinData pin = pins.get(i);
			// A new row starts at every third pin, so four pins give rows of three and one.
			if (i % 3 == 0) {
				badges.addView(row = new TableRow(context));
			}
			// Inflating with the row as parent but not attached gives the box the row's layout
			// params before row.addView.
			View box = LayoutInflater.from(activity).inflate(R.layout.pin, row, false);
			((TextView) box.findViewById(R.id.title)).setText(pin.getName().toUpperCase());
			((TextView) box.findViewById(R.id.date)).setText(pin.getDate());
			new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL).show(pin.getImage(), (ImageView) box.findViewById(R.id.image), "badges", "png", DAY);
			box.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					haptic(v);
					View layout = LayoutInflater.from(activity).inflate(R.layout.pinup, null);
					((TextView) layout.findViewById(R.id.TextView01)).setText(pin.getText());
					new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL).show(pin.getImage(), (ImageView) layout.findViewById(R.id.ImageView01), "badges", "png", DAY);
					new AlertDialog.Builder(activity).setTitle(pin.getName()).setView(layout).setPositiveButton(R.string.close, null).show();
				}
			});
			row.addView(box);
		}
	}

	private class Friends extends AsyncTask<URL, Integer, List<FriendData>> {
		protected List<FriendData> doInBackground(URL... urls) {
			List<FriendData> friends = new ArrayList<FriendData>();
			Object result = post("GetFacebookFriends", userJson());
			for (int i = 0; result instanceof JSONArray && i < ((JSONArray) result).length(); i++) {
				JSONObject f = ((JSONArray) result).optJSONObject(i);
				// LastSkiDay goes through date, so a zero date gives "", which postFriends shows
				// as "-".
				friends.add(new FriendData(f.optInt("Id"), text(f, "FirstName"), text(f, "LastName"), text(f, "ImageGuid"), date(text(f, "LastSkiDay"), "d MMM")));
			}
			return friends;
		}

		protected void onPostExecute(List<FriendData> friends) {
			postFriends(friends);
		}
	}

	private void postFriends(List<FriendData> friends) {
		LinearLayout list = (LinearLayout) find(R.id.fbfriends);
		// Clearing first stops repeated updates, and logOut's empty list, from leaving old rows
		// behind.
		list.removeAllViews();
		find(R.id.no_frinds).setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
		// 50 dp in screen pixels, used for each friend's picture.
		int size = ImageTools.convertDpToPx(50, context);
		for (final FriendData f : friends) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, 5, 0, 5);
			ImageView pic = new ImageView(context);
			row.addView(pic, new LinearLayout.LayoutParams(size, size));
			if (f.getImage().equals("")) {
				pic.setImageResource(R.drawable.userholder);
			} else {
				new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL).show(RommeActivity.BASE_IMAGE_PATH + "usersmall/" + f.getImage(), pic, "user", "jpg", DAY);
			}
			TextView name = new TextView(context);
			// The name is HTML-escaped before Html.fromHtml, so characters such as < or & in a
			// name show as text.
			name.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(f.getFirstName() + " " + f.getLastName()) + "</b><br />"
					+ context.getString(R.string.last_skiday) + ": " + (f.getLastDay().equals("") ? "-" : f.getLastDay())));
			name.setTextColor(Color.parseColor("#1a1a1a"));
			name.setPadding(15, 0, 0, 0);
			row.addView(name);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					haptic(v);
					Intent intent = new Intent().setClass(context, FriendActivity.class);
					// FriendActivity reads these extra keys.
					intent.putExtra("userid", f.getID());
					intent.putExtra("image", f.getImage());
					intent.putExtra("fnamn", f.getFirstName());
					intent.putExtra("lnamn", f.getLastName());
					activity.startActivity(intent);
				}
			});
			list.addView(row);
		}
	}

	/** Today's page (slope status, forecast, news, webcams) and the opening hours. */
	private class Today extends AsyncTask<URL, Integer, Long> {
		/**
		 * Filled on the worker thread and read only in onPostExecute. It stays null if the status
		 * call fails.
		 */
		private JSONObject status;
		private List<WeatherData> weather = new ArrayList<WeatherData>();
		private String news, open;

		protected Long doInBackground(URL... urls) {
			JSONArray ja = getList("GetSlopeStatus");
			// Only the first object of the list is used.
			status = ja == null ? null : ja.optJSONObject(0);
			ja = getList("GetWeather");
			for (int i = 0; ja != null && i < ja.length(); i++) {
				JSONObject w = ja.optJSONObject(i);
				weather.add(new WeatherData(text(w, "Icon"), text(w, "Start"), text(w, "End"), text(w, "Temp"), text(w, "Rain"), text(w, "Wind")));
			}
			news = pageText(65692);
			open = pageText(65691);
			return null;
		}

		protected void onPostExecute(Long result) {
			// Without a status, the three status texts keep whatever they showed before.
			if (status != null) {
				setText(R.id.idag_snow_text, text(status, "SnowDepth") + " cm snö");
				setText(R.id.idag_lift_text, text(status, "LiftsOpen") + " / " + text(status, "LiftsTotal") + " liftar");
				setText(R.id.idag_down_text, text(status, "SlopesOpen") + " / " + text(status, "SlopesTotal") + " backar");
			}
			for (int i = 0; i < WEATHER_ICONS.length; i++) {
				ImageView icon = (ImageView) find(WEATHER_ICONS[i]);
				((View) icon.getParent()).setVisibility(i < weather.size() ? View.VISIBLE : View.GONE);
				if (i < weather.size()) {
					WeatherData w = weather.get(i);
					new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL).show(RommeActivity.BASE_WIM_IMAGE_PATH + "/weather/" + w.getIcon() + ".png", icon, "weather", "png", DAY);
					setText(WEATHER_TEXTS[i], Html.fromHtml("<b>" + date(w.getStart(), "EEE HH:mm") + " - " + date(w.getEnd(), "HH:mm") + "</b><br />" + w.getTemp() + "°, "
							+ context.getString(R.string.data_rain) + " " + w.getRain() + " mm, " + context.getString(R.string.data_wind) + " " + w.getWind() + " m/s"));
				}
			}
			setText(R.id.rommetodaytext, Html.fromHtml(news));
			setText(R.id.open_value, Html.fromHtml(open));
			for (int i = 0; i < WEBCAMS.length; i++) {
				// Webcams are numbered 1 to 4 on the server, and they pass 60000 ms to ImageLoader
				// where other images pass DAY.
				new ImageLoader(context, activity, ImageLoader.FORMAT_LANDSCAPE).show(RommeActivity.BASE_WIM_IMAGE_PATH + "/webcam/" + (i + 1) + ".jpg", (ImageView) find(WEBCAMS[i]), "webcam", "jpg", 60000L);
			}
		}
	}
}
