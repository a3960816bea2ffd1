/*
 * Shows one friend's skiing statistics and badges. The user id, names and avatar file name come
 * from the intent extras. onCreate fills the header labels and starts LoadUserImage and
 * UpdateData. When UpdateData finishes, postUpdateData starts DownhillData and Pins; their results
 * are kept in fields and drawn on the UI thread by postMyDay and postPins. Counts are drawn as one
 * image per digit, looked up in RommeActivity.numberImages and right-aligned across fixed rows of
 * views. The three animation flags record whether the digit views currently hold frame animations:
 * the start methods set them, and the stop methods must run before digits are written.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renbevan.utils.ImageLoader;
import com.renbevan.utils.ImageTools;
import com.renbevan.utils.Logger;
import com.renbevan.utils.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every background task here writes only its own fields or task members. Views are touched only
 * from onPostExecute, which runs on the UI thread, so results reach the screen through the post*
 * methods.
 */
public class FriendActivity extends Activity {
	/**
	 * The runs digit views, three per row. Index 1 is the leftmost, most significant digit; the
	 * update code fills index 3 with the units.
	 */
	private ImageView today_runs1;
	private ImageView today_runs2;
	private ImageView today_runs3;
	private ImageView latest_runs1;
	private ImageView latest_runs2;
	private ImageView latest_runs3;
	private ImageView season_runs1;
	private ImageView season_runs2;
	private ImageView season_runs3;
	/**
	 * Rebuilt from scratch by postPins, three badge boxes per row.
	 */
	private TableLayout badgeGrid;
	/**
	 * Points at the same view as the latest-day value label in onCreate, so the parsed
	 * last-ski-day date replaces that label's text.
	 */
	private TextView lastRunDate;
	/**
	 * Epoch milliseconds as text, with the server's "/Date(" prefix and "+0100)/" or "+0200)/"
	 * suffix stripped. DownhillData sets it and postMyDay parses it.
	 */
	private String lastDate;
	private ImageView userpic;
	private RelativeLayout userpicbox;
	private TextView fullname;
	private Context context;
	private Activity activity;
	/**
	 * Set on the Pins background thread and cleared in postPins on the UI thread. A Pins task that
	 * starts while it is true returns without a request.
	 */
	private boolean updatingPins = false;
	/**
	 * Passed to TextView.setTextSize(float), which treats the value as scaled pixels.
	 */
	private float pinTitleTextSize = 10;
	private float pinDateTextSize = 10;
	private int userID;
	/**
	 * Avatar cache folder: a "user" folder in external cache when storage is mounted, otherwise
	 * the app's internal cache root.
	 */
	private File cacheDir;
	/**
	 * Raw numeric strings from the server, stored unparsed. Each character must be a digit,
	 * because the update methods parse them one character at a time.
	 */
	private String nrOfRuns, nrOfRunsLatest, nrOfRunsSeason;
	private String vertMeters, vertMetersLatest, vertMetersSeason;
	private String seasonDays;
	private SharedPreferences settings;
	/**
	 * True while the matching digit views show clockanimation drawables. The stop methods cast
	 * those drawables to AnimationDrawable only when their flag is true.
	 */
	private boolean vertAnimationRunning = false;
	private boolean daysAnimationRunning = false;
	private boolean runsAnimationRunning = false;

	/**
	 * The vertical-metres digit views, six per row, with the same order as the runs views: 1 is
	 * leftmost and 6 the units.
	 */
	private ImageView today_vert1;
	private ImageView today_vert2;
	private ImageView today_vert3;
	private ImageView today_vert4;
	private ImageView today_vert5;
	private ImageView today_vert6;
	private ImageView latest_vert1;
	private ImageView latest_vert2;
	private ImageView latest_vert3;
	private ImageView latest_vert4;
	private ImageView latest_vert5;
	private ImageView latest_vert6;
	private ImageView season_vert1;
	private ImageView season_vert2;
	private ImageView season_vert3;
	private ImageView season_vert4;
	private ImageView season_vert5;
	private ImageView season_vert6;
	/**
	 * Season ski-day digits, three views, with the units in season_days3.
	 */
	private ImageView season_days1;
	private ImageView season_days2;
	private ImageView season_days3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);

		// The intent must carry extras with an int "userid". Without any extras, extras is null
		// and the getInt call throws.
		Bundle extras = getIntent().getExtras();
		this.userID = extras.getInt("userid");
		RommeActivity.trackEvent("Friend", "Click", "" + this.userID);

		this.context = this;
		this.activity = this;

		// Picks external cache only when the storage state is exactly MEDIA_MOUNTED; a read-only
		// or absent card falls back to internal cache.
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			this.cacheDir = new File(this.context.getExternalCacheDir(), "user");
		} else {
			this.cacheDir = this.context.getCacheDir();
		}
		// The .nomedia marker is only created when the folder did not exist yet, on the run that
		// creates it. A failure to create it is printed and ignored.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
			File nomedia = new File(cacheDir, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The same asset font is applied to every header label and to the name below.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
		this.settings = PreferenceManager.getDefaultSharedPreferences(this);

		this.userpic = (ImageView) findViewById(R.id.userpic);
		// An avatar is fetched only when the "image" extra is non-null, non-empty and not the
		// literal text "null"; otherwise the placeholder drawable is shown at once.
		if (extras.getString("image") != null && !extras.getString("image").equals("") && !extras.getString("image").equals("null")) {
			new LoadUserImage().execute();
		} else {
			this.userpic.setImageResource(R.drawable.userholder);
		}

		this.userpicbox = (RelativeLayout) findViewById(R.id.picholder);
		// This constructor takes pivot coordinates in pixels, so the box turns -4 degrees about a
		// point half a pixel from its top-left corner. Zero duration with setFillAfter keeps it
		// tilted from the first frame.
		Animation an = new RotateAnimation(0f, -4f, 0.5f, 0.5f);
		an.setDuration(0);
		an.setRepeatCount(0);
		an.setRepeatMode(0);
		an.setFillAfter(true);
		this.userpicbox.setAnimation(an);

		TextView today_title = (TextView) findViewById(R.id.today_text_title);
		TextView today_value = (TextView) findViewById(R.id.today_text_value);
		TextView latest_title = (TextView) findViewById(R.id.latest_text_title);
		TextView latest_value = (TextView) findViewById(R.id.latest_text_value);
		TextView season_title = (TextView) findViewById(R.id.season_text_title);
		TextView season_value = (TextView) findViewById(R.id.season_text_value);

		today_title.setTypeface(font);
		today_title.setText(today_title.getText().toString().toUpperCase());
		// Today's label is day-of-month then short month name, for example "7 MAR" after
		// upper-casing, in the device's default locale.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("d");
		String todayValue = dateFormat.format(date) + " ";
		dateFormat = new SimpleDateFormat("MMM");
		todayValue += dateFormat.format(date);
		today_value.setTypeface(font);
		today_value.setText(todayValue.toUpperCase());

		latest_title.setTypeface(font);
		latest_title.setText(latest_title.getText().toString().toUpperCase());
		latest_value.setTypeface(font);
		latest_value.setText(latest_value.getText().toString().toUpperCase());

		season_title.setTypeface(font);
		season_title.setText(season_title.getText().toString().toUpperCase());
		// The season runs from November on: a month of 11 or 12 shows this year and next year's
		// two-digit year. Any other month shows last year and this year's two-digit year. Both
		// cases give the form "yyyy / yy". Because the November branch adds 1 to the parsed
		// two-digit year, its second part carries no leading zero.
		dateFormat = new SimpleDateFormat("MM");
		String seasonValue = "";
		if (Integer.parseInt(dateFormat.format(date)) > 10) {
			dateFormat = new SimpleDateFormat("yyyy");
			seasonValue = dateFormat.format(date) + " / ";
			dateFormat = new SimpleDateFormat("yy");
			seasonValue += (Integer.parseInt(dateFormat.format(date)) + 1);
		} else {
			dateFormat = new SimpleDateFormat("yyyy");
			seasonValue = (Integer.parseInt(dateFormat.format(date)) - 1) + " / ";
			dateFormat = new SimpleDateFormat("yy");
			seasonValue += (dateFormat.format(date));
		}
		season_value.setTypeface(font);
		season_value.setText(seasonValue);

		this.fullname = (TextView) findViewById(R.id.name);
		// First name and last name go on two separate lines of the same label.
		this.fullname.setText(extras.getString("fnamn") + "\n" + extras.getString("lnamn"));
		this.fullname.setTypeface(font);

		this.today_runs1 = (ImageView) findViewById(R.id.today_runs_number_1);
		this.today_runs2 = (ImageView) findViewById(R.id.today_runs_number_2);
		this.today_runs3 = (ImageView) findViewById(R.id.today_runs_number_3);
		this.today_vert1 = (ImageView) findViewById(R.id.today_vert_number_1);
		this.today_vert2 = (ImageView) findViewById(R.id.today_vert_number_2);
		this.today_vert3 = (ImageView) findViewById(R.id.today_vert_number_3);
		this.today_vert4 = (ImageView) findViewById(R.id.today_vert_number_4);
		this.today_vert5 = (ImageView) findViewById(R.id.today_vert_number_5);
		this.today_vert6 = (ImageView) findViewById(R.id.today_vert_number_6);
		this.latest_runs1 = (ImageView) findViewById(R.id.latest_runs_number_1);
		this.latest_runs2 = (ImageView) findViewById(R.id.latest_runs_number_2);
		this.latest_runs3 = (ImageView) findViewById(R.id.latest_runs_number_3);
		this.latest_vert1 = (ImageView) findViewById(R.id.latest_vert_number_1);
		this.latest_vert2 = (ImageView) findViewById(R.id.latest_vert_number_2);
		this.latest_vert3 = (ImageView) findViewById(R.id.latest_vert_number_3);
		this.latest_vert4 = (ImageView) findViewById(R.id.latest_vert_number_4);
		this.latest_vert5 = (ImageView) findViewById(R.id.latest_vert_number_5);
		this.latest_vert6 = (ImageView) findViewById(R.id.latest_vert_number_6);
		this.season_runs1 = (ImageView) findViewById(R.id.season_runs_number_1);
		this.season_runs2 = (ImageView) findViewById(R.id.season_runs_number_2);
		this.season_runs3 = (ImageView) findViewById(R.id.season_runs_number_3);
		this.season_vert1 = (ImageView) findViewById(R.id.season_vert_number_1);
		this.season_vert2 = (ImageView) findViewById(R.id.season_vert_number_2);
		this.season_vert3 = (ImageView) findViewById(R.id.season_vert_number_3);
		this.season_vert4 = (ImageView) findViewById(R.id.season_vert_number_4);
		this.season_vert5 = (ImageView) findViewById(R.id.season_vert_number_5);
		this.season_vert6 = (ImageView) findViewById(R.id.season_vert_number_6);
		this.season_days1 = (ImageView) findViewById(R.id.season_days_number_1);
		this.season_days2 = (ImageView) findViewById(R.id.season_days_number_2);
		this.season_days3 = (ImageView) findViewById(R.id.season_days_number_3);
		this.lastRunDate = (TextView) findViewById(R.id.latest_text_value);
		this.badgeGrid = (TableLayout) findViewById(R.id.badgegrid);

		// Starts the data chain. The stats and badges load only after this first request finishes,
		// whether it succeeded or not.
		new UpdateData().execute();
	}

	protected void onDestroy() {
		// postPins checks for a null context, so a badge result that arrives after destroy builds
		// no views.
		this.context = null;
		System.runFinalization();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread from LoadUserImage. A null bitmap, from a failed download or decode,
	 * shows the placeholder instead.
	 */
	private void postLoadUserImage(Bitmap image) {
		if (image != null) {
			this.userpic.setImageBitmap(image);
		} else {
			this.userpic.setImageResource(R.drawable.userholder);
		}
	}

	/**
	 * Blocking network call, used from the LoadUserImage background thread. It returns null when
	 * the connection, stream or decode fails, and logs only the exception message. The bitmap is
	 * written to f only when decoding produced one, so a failure leaves any earlier cached file
	 * untouched.
	 */
	public Bitmap downloadImage(String url, File f) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) writeFile(bitmap, f);
		} catch (Exception e) {
			Logger.log(e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Replaces only the final occurrence of target. For example, replaceLast("a.png.png", ".png",
	 * "_x") gives "a.png_x". A text without target is returned unchanged.
	 */
	public String replaceLast(String text, String target, String replacement) {
		int index = text.lastIndexOf(target);
		if (index != -1) {
			return text.substring(0, index) + replacement + text.substring(index + target.length());
		}
		return text;
	}

	/**
	 * Overwrites f with the bitmap as JPEG at quality 80. Errors are printed or logged and not
	 * rethrown, and the finally block closes the stream even when compress fails.
	 */
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ex) {
				Logger.log(ex.getMessage());
			}
		}
	}

	/**
	 * Resolves the avatar bitmap off the UI thread, from the file cache or the network, and hands
	 * it to postLoadUserImage. The URL parameters and progress values go unused.
	 */
	private class LoadUserImage extends AsyncTask<URL, Integer, Long> {
		private Bitmap image;

		protected Long doInBackground(URL... urls) {
			// The remote path is the fixed base plus the "image" extra. onCreate has already
			// checked that extra is usable.
			String path = "http://apps.skiresort.example/imaging/usersmall/" + getIntent().getExtras().getString("image");
			// The cache file name is the decimal hash of the full URL with any minus sign dropped,
			// plus ".jpg". Hashes h and -h therefore share the same file name.
			String filename = String.valueOf(path.hashCode()).replace("-", "") + ".jpg";
			File f = new File(cacheDir, filename);
			Date date = new Date();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Gives the decoder a 16 KB scratch buffer for reading the cached file.
			options.inTempStorage = new byte[16 * 1024];
			if (f.exists()) {
				// 86400000 ms is 24 hours. A cached file older than that is downloaded again, and
				// a fresher one is decoded from disk. If the new download fails, image is null and
				// the placeholder shows even though the old file is still on disk.
				if (date.getTime() - f.lastModified() > 86400000) {
					this.image = FriendActivity.this.downloadImage(path, f);
				} else {
					this.image = BitmapFactory.decodeFile(f.getPath(), options);
				}
			} else {
				this.image = FriendActivity.this.downloadImage(path, f);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {
			FriendActivity.this.postLoadUserImage(this.image);
		}

		protected void onPreExecute() {}
	}

	/**
	 * POSTs {"id": userID} and only logs the reply. Its role in this class is order:
	 * postUpdateData, and with it the stats and badge requests, runs only after this call has
	 * ended.
	 */
	private class UpdateData extends AsyncTask<URL, Integer, Long> {

		protected Long doInBackground(URL... urls) {
			String url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/UpdateSkiData";
			HttpClient client = new DefaultHttpClient();
			// Both the connect timeout and the socket read timeout are 30 seconds; the other
			// requests in this class use the same values.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			HttpResponse response = null;
			JSONObject json = new JSONObject();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("id", FriendActivity.this.userID);
				StringEntity se = new StringEntity(json.toString());
				Logger.log("UpdateSkiData\n" + json.toString(1));
				post.setEntity(se);
				// Any failure while building or sending the request leaves response null, so the
				// reply handling below is skipped and the task still completes.
				response = client.execute(post);
			} catch (Exception e) {
				Logger.log(e.toString());
			}
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					String result = RestClient.convertStreamToString(in);
					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("UpdateSkiData\n" + jsondata.toString(1));
					}
				} catch (IllegalStateException e) {
					Logger.log(e.toString());
				} catch (IOException e) {
					Logger.log(e.toString());
				} catch (JSONException e) {
					Logger.log(e.toString());
				}
			}
			// Releases the client's connections on every path, including after a failed request.
			client.getConnectionManager().shutdown();
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {
			FriendActivity.this.postUpdateData();
		}

		protected void onPreExecute() {}
	}

	/**
	 * Runs on the UI thread once UpdateData is done. It starts both follow-up tasks; DownhillData
	 * writes only the stats fields and Pins keeps its list in its own member, so they share no
	 * state.
	 */
	private void postUpdateData() {
		new DownhillData().execute();
		new Pins().execute();
	}

	/**
	 * Downloads the user's badge list and turns each entry into a PinData, which onPostExecute
	 * passes to postPins.
	 */
	private class Pins extends AsyncTask<URL, Integer, Long> {
		private List<PinData> pins;

		protected Long doInBackground(URL... urls) {
			// On this early return, pins stays null, so postPins draws nothing and resets the
			// flag.
			if (FriendActivity.this.updatingPins) { return null; }
			FriendActivity.this.updatingPins = true;
			this.pins = new ArrayList<PinData>();
			String url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/GetTakenUserPins";
			HttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			HttpResponse response = null;
			JSONObject json = new JSONObject();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("id", FriendActivity.this.userID);
				StringEntity se = new StringEntity(json.toString());
				Logger.log("GetTakenUserPins\n" + json.toString(1));
				post.setEntity(se);
				response = client.execute(post);
			} catch (Exception e) {
				Logger.log(e.toString());
			}
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					String result = RestClient.convertStreamToString(in);
					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("GetTakenUserPinsResult\n" + jsondata.toString(1));
						// A missing or JSON-null result key leaves the list empty, and postPins
						// then leaves the grid unchanged.
						if (jsondata != null && !jsondata.isNull("GetTakenUserPinsResult")) {
							JSONArray jarr = jsondata.getJSONArray("GetTakenUserPinsResult");
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject jres = jarr.getJSONObject(i);
								String dateTaken = "";
								// The server date looks like "/Date(1000+0100)/"; stripping the
								// prefix and one of the two known offset suffixes leaves "1000",
								// read as epoch milliseconds. A value of zero or below keeps
								// dateTaken empty, and postPins treats an empty date as not taken.
								long d = Long.parseLong(jres.getString("CreatedDate").replace("/Date(", "").replace("+0100)/", "").replace("+0200)/", ""));
								if (d > 0) {
									Date date = new Date(d);
									// Taken dates display as two-digit day, short month and
									// four-digit year in the default locale.
									SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
									dateTaken = format.format(date);
								}
								// The badge image URL is built from PinId with a ".png" ending.
								// postPins relies on that ending when it derives the grey variant.
								this.pins.add(new PinData(jres.getString("Name"), jres.getString("Description"), "http://www.skiresort.example/bilder/pins/" + jres.getString("PinId") + ".png", dateTaken, jres.getBoolean("Taken"), jres.getBoolean("New")));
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
			client.getConnectionManager().shutdown();
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {
			FriendActivity.this.postPins(this.pins);
		}

		protected void onPreExecute() {}
	}

	/**
	 * Builds the badge grid on the UI thread. Every pin gets a box with its image, its name and
	 * its taken date or the "not taken" text; boxes go three to a TableRow.
	 */
	private void postPins(List<PinData> pins) {
		if (pins != null && pins.size() > 0) {
			int takenPinCount = 0;
			for (PinData p : pins) {
				if (!p.getDate().equals("")) {
					takenPinCount++;
				}
			}
			int maxPins = 5;
			if (maxPins > pins.size()) {
				maxPins = pins.size();
			}

			int i = 1;
			// Clears the previous grid first, so calling this again replaces the badges instead of
			// appending to them.
			this.badgeGrid.removeAllViews();
			if (context != null) {
				TableRow tr = new TableRow(context);
				// Each badge image is 75 dp wide, converted to pixels for this screen.
				int pinImageWidth = ImageTools.convertDpToPx(75f, context);
				// Spreads the free width across six margins, one on each side of three images. For
				// example, with a 720 px grid and 150 px images: (720 - 450) / 6 = 45 px on each
				// side.
				int padd = Math.round(((float) this.badgeGrid.getWidth() - ((float) pinImageWidth * 3f)) / 6f);
				LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(pinImageWidth, LayoutParams.WRAP_CONTENT);
				iparams.setMargins(padd, 5, padd, 0);
				// Titles get a fixed 35 dp height, which with setMaxLines(2) gives every box the
				// same title height.
				ViewGroup.LayoutParams tparams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, ImageTools.convertDpToPx(35f, context));
				ViewGroup.LayoutParams dparams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// i counts from 1 so that i % 3 gives the column: 1 is left, 2 middle and 0 right.
				for (i = 1; i <= pins.size(); i++) {
					final PinData p = pins.get(i - 1);
					final String pinName = p.getName();
					final String pinImage = p.getImage();
					final String pinDesc = p.getText();

					tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					tr.setOrientation(TableRow.HORIZONTAL);

					tr.setPadding(0, 0, 0, 0);
					LinearLayout box = new LinearLayout(context);
					box.setGravity(Gravity.CENTER_HORIZONTAL);
					box.setOrientation(LinearLayout.VERTICAL);
					// Only the middle column gets the spacer background; setBackgroundResource(0)
					// clears the background for the other two.
					if (i % 3 == 2) {
						box.setBackgroundResource(R.drawable.spacerbg);
					} else {
						box.setBackgroundResource(0);
					}
					ImageView img = new ImageView(context);
					TextView title = new TextView(context);
					TextView date = new TextView(context);

					// A pin with a taken date shows its colour image. Otherwise ".png" becomes
					// "_bw.png" in the URL, so ".../12.png" loads ".../12_bw.png".
					if (p.getDate() != null && !p.getDate().equals("")) {
						img.setAdjustViewBounds(true);
						img.setLayoutParams(iparams);
						ImageLoader il = new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL);
						il.show(p.getImage(), img, "badges", "png", (86400000)); // 1 day
					} else {
						img.setAdjustViewBounds(true);
						img.setLayoutParams(iparams);
						ImageLoader il = new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL);
						il.show(p.getImage().replace(".png", "_bw.png"), img, "badges", "png", (86400000)); // 1 day
					}

					title.setText(p.getName().toUpperCase());
					title.setLayoutParams(tparams);
					title.setTextColor(Color.parseColor("#1a1a1a"));
					title.setTextSize(this.pinTitleTextSize);
					title.setGravity(Gravity.CENTER_HORIZONTAL);
					title.setTypeface(null, Typeface.BOLD);
					title.setPadding(5, 0, 5, 0);
					title.setMaxLines(2);

					if (p.getDate() != null && !p.getDate().equals("")) {
						date.setText(p.getDate());
					} else {
						date.setText(context.getResources().getString(R.string.not_taken));
					}
					date.setLayoutParams(dparams);
					date.setTextColor(Color.parseColor("#666666"));
					date.setTextSize(this.pinDateTextSize);
					date.setGravity(Gravity.CENTER_HORIZONTAL);
					date.setPadding(5, 0, 5, 20);
					date.setMaxLines(1);

					box.addView(img);
					box.addView(title);
					box.addView(date);

					// The listener captures the final copies of name, image URL and description,
					// so each box opens its own pin's details.
					box.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Haptic feedback is on unless the "haptic_feedback" preference is set
							// to false.
							if (settings.getBoolean("haptic_feedback", true)) {
								v.setHapticFeedbackEnabled(true);
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.pinup, (ViewGroup) activity.findViewById(R.layout.pinup));
							TextView text = (TextView) layout.findViewById(R.id.TextView01);
							text.setText(pinDesc);
							ImageView img = (ImageView) layout.findViewById(R.id.ImageView01);

							ImageLoader il = new ImageLoader(context, activity, ImageLoader.FORMAT_SMALL);
							// The dialog loads the colour image URL even for pins that are not
							// taken.
							il.show(pinImage, img, "badges", "png", (86400000)); // 1 day

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(pinName);
							builder.setView(layout);
							// The Close button's handler does nothing extra; pressing it only
							// dismisses the dialog.
							builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							});
							builder.create().show();
						}
					});

					tr.addView(box);
					// A row is finished after every third box and after the last pin. Each row
					// after the first gets a 1 dp translucent divider row before it. With 7 pins:
					// the row finished at i=3 has no divider, and the rows finished at i=6 and i=7
					// each follow one.
					if (i % 3 == 0 || i == pins.size()) {
						if (i > 3) {
							TableRow ts = new TableRow(context);
							ts.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, ImageTools.convertDpToPx(1, context)));
							ts.setBackgroundColor(Color.parseColor("#22000000"));
							ts.setOrientation(TableRow.HORIZONTAL);
							ts.setPadding(0, 1, 0, 0);
							this.badgeGrid.addView(ts, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}
						this.badgeGrid.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						// A fresh row receives the next boxes. After the last pin this row stays
						// empty and is never added.
						tr = new TableRow(context);
					}
				}
			}
		}
		// Cleared on every path, including an empty or null list and a destroyed activity, so the
		// next Pins task can run.
		this.updatingPins = false;
	}

	/**
	 * Fetches today's, the last ski day's and the season's totals over a single client, one
	 * request after another. It stores them in the activity's fields for postMyDay.
	 */
	private class DownhillData extends AsyncTask<URL, Integer, Long> {
		protected Long doInBackground(URL... urls) {
			String url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/GetVerticalFeetToday";
			HttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			HttpResponse response = null;
			// The same JSON object is reused for all three requests: each one re-puts the same id,
			// and only the season request adds the day window.
			JSONObject json = new JSONObject();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("id", FriendActivity.this.userID);
				StringEntity se = new StringEntity(json.toString());
				post.setEntity(se);
				response = client.execute(post);
				Logger.log("GetVerticalFeetToday\n" + json.toString(1));
			} catch (Exception e) {
				// These stop calls do something only while the matching animation flag is true;
				// that is after updateRuns, not during the first load from onCreate.
				stopVertAnimation();
				stopRunsAnimation();
				Logger.log(e.toString());
			}
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					String result = RestClient.convertStreamToString(in);
					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("GetVerticalFeetTodayResult\n" + jsondata.toString(1));
						if (jsondata != null && !jsondata.isNull("GetVerticalFeetTodayResult")) {
							JSONObject jres = jsondata.getJSONObject("GetVerticalFeetTodayResult");
							// SumRides and SumVerticalFeet are read with getString, so numeric
							// JSON values arrive here as their text form.
							FriendActivity.this.nrOfRuns = jres.getString("SumRides");
							FriendActivity.this.vertMeters = jres.getString("SumVerticalFeet");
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
			// Fetches the totals of the most recent ski day. Its "Date" field feeds the latest-day
			// label.
			url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/GetVerticalFeetLastDay";
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("id", FriendActivity.this.userID);
				StringEntity se = new StringEntity(json.toString());
				post.setEntity(se);
				response = client.execute(post);
				Logger.log("GetVerticalFeetLastDay\n" + json.toString(1));
			} catch (Exception e) {
				Logger.log(e.toString());
			}
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					String result = RestClient.convertStreamToString(in);
					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("GetVerticalFeetLastDayResult\n" + jsondata.toString(1));
						if (jsondata != null && !jsondata.isNull("GetVerticalFeetLastDayResult")) {
							JSONObject jres = jsondata.getJSONObject("GetVerticalFeetLastDayResult");
							FriendActivity.this.nrOfRunsLatest = jres.getString("SumRides");
							FriendActivity.this.vertMetersLatest = jres.getString("SumVerticalFeet");
							// Stripping the "/Date(" wrapper as in Pins leaves the millisecond
							// text that postMyDay parses with Long.parseLong.
							FriendActivity.this.lastDate = jres.getString("Date").replace("/Date(", "").replace("+0100)/", "").replace("+0200)/", "");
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
			// Season totals use a look-back window. The request sends "daysbackintime" as the
			// string "200", not a number.
			url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/GetVerticalFeet";
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("id", FriendActivity.this.userID);
				json.put("daysbackintime", "200");
				StringEntity se = new StringEntity(json.toString());
				post.setEntity(se);
				response = client.execute(post);
				Logger.log("GetVerticalFeet\n" + json.toString(1));
			} catch (Exception e) {
				Logger.log(e.toString());
			}
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					String result = RestClient.convertStreamToString(in);
					if (result != null) {
						JSONObject jsondata = new JSONObject(result);
						Logger.log("GetVerticalFeetResult\n" + jsondata.toString(1));
						if (jsondata != null && !jsondata.isNull("GetVerticalFeetResult")) {
							JSONObject jres = jsondata.getJSONObject("GetVerticalFeetResult");
							FriendActivity.this.nrOfRunsSeason = jres.getString("SumRides");
							FriendActivity.this.vertMetersSeason = jres.getString("SumVerticalFeet");
							// UniqueDays gives the number of distinct ski days, drawn in the three
							// season-days views.
							FriendActivity.this.seasonDays = jres.getString("UniqueDays");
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
			// One shutdown closes the connections of all three requests.
			client.getConnectionManager().shutdown();
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {
			FriendActivity.this.postMyDay();
		}

		protected void onPreExecute() {}
	}

	/**
	 * Writes the digits right-aligned from the last character. For "42", i=0 puts 2 into
	 * season_days3 and i=1 puts 4 into season_days2, and season_days1 is left as it was.
	 * Characters beyond the third from the right are ignored, and a non-digit character makes
	 * parseInt throw.
	 */
	private void updateSeasonDays(String season_days) {
		if (season_days != null && season_days.length() > 0) {
			// Stops the spinner first and resets all three views to zero, so unwritten leading
			// positions read as 0. This reset happens only if the animation was running.
			stopDaysAnimation();
			char[] r = season_days.toCharArray();
			int o;
			for (int i = 0; i < r.length; i++) {
				o = r.length - (i + 1);
				if (i == 0) {
					this.season_days3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 1) {
					this.season_days2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 2) {
					this.season_days1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
			}
		}
	}

	/**
	 * Draws today's, the latest day's and the season's metres as six right-aligned digits each.
	 * For "12345", today_vert6 gets 5 and so on down to today_vert2, which gets 1; today_vert1
	 * keeps its zero.
	 */
	private void updateVerticalMeters(String meters, String latest_meters, String season_meters) {
		stopVertAnimation();
		// With no ski day before today there is no last day: its metres show as zero.
		if (latest_meters == null) latest_meters = "0";
		// Unless all three strings are non-empty, no digits are drawn at all; after the stop call
		// the views hold zeros or their earlier images.
		if (meters != null && meters.length() > 0
		 && latest_meters != null && latest_meters.length() > 0
		 && season_meters != null && season_meters.length() > 0) 
		{
			// r is walked from its end, so o indexes the current digit from the right and i picks
			// the view, starting with the units view.
			char[] r = meters.toCharArray();
			int i, o;
			for (i = 0; i < r.length; i++) {
				o = r.length - (i + 1);
				if (i == 0) {
					this.today_vert6.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 1) {
					this.today_vert5.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 2) {
					this.today_vert4.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 3) {
					this.today_vert3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 4) {
					this.today_vert2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 5) {
					this.today_vert1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
			}
			r = latest_meters.toCharArray();
			for (i = 0; i < r.length; i++) {
				o = r.length - (i + 1);
				if (i == 0) {
					this.latest_vert6.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 1) {
					this.latest_vert5.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 2) {
					this.latest_vert4.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 3) {
					this.latest_vert3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 4) {
					this.latest_vert2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 5) {
					this.latest_vert1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
			}
			r = season_meters.toCharArray();
			for (i = 0; i < r.length; i++) {
				o = r.length - (i + 1);
				if (i == 0) {
					this.season_vert6.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 1) {
					this.season_vert5.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 2) {
					this.season_vert4.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 3) {
					this.season_vert3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 4) {
					this.season_vert2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
				if (i == 5) {
					this.season_vert1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
				}
			}
		}
	}

	/**
	 * Draws the three run counts right-aligned over three views each. For example, "7" sets only
	 * today_runs3, and "123" fills all three.
	 */
	private void updateNumberOfRuns(String runs, String latest_runs, String season_runs) {
		// A null or empty count for today skips every row, including the latest-day and season
		// rows.
		if (runs != null && runs.length() > 0) {
			stopRunsAnimation();
			// A row whose value is null, empty or "0" is skipped, leaving its views as the stop
			// call or the layout left them.
			if (runs != null && !runs.equals("") && !runs.equals("0")) {
				char[] r = runs.toCharArray();
				for (int i = 0; i < r.length; i++) {
					int o = r.length - (i + 1);
					if (i == 0) {
						this.today_runs3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 1) {
						this.today_runs2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 2) {
						this.today_runs1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
				}
			}
			if (latest_runs != null && !latest_runs.equals("") && !latest_runs.equals("0")) {
				char[] r = latest_runs.toCharArray();
				for (int i = 0; i < r.length; i++) {
					int o = r.length - (i + 1);
					if (i == 0) {
						this.latest_runs3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 1) {
						this.latest_runs2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 2) {
						this.latest_runs1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
				}
			}
			if (season_runs != null && !season_runs.equals("") && !season_runs.equals("0")) {
				char[] r = season_runs.toCharArray();
				for (int i = 0; i < r.length; i++) {
					int o = r.length - (i + 1);
					if (i == 0) {
						this.season_runs3.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 1) {
						this.season_runs2.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
					if (i == 2) {
						this.season_runs1.setImageResource(RommeActivity.numberImages[Integer.parseInt(String.valueOf(r[o]))]);
					}
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after DownhillData. The date is formatted first; then runs, metres and
	 * season days are drawn from the fields the task filled.
	 */
	private void postMyDay() {
		if (this.lastDate != null) {
			// lastDate holds epoch milliseconds as text, shown as day and short month, for example
			// "7 Mar". Unlike the header it is not upper-cased.
			Date date = new Date(Long.parseLong(this.lastDate));
			SimpleDateFormat dateFormat = new SimpleDateFormat("d");
			String lastDate = dateFormat.format(date) + " ";
			dateFormat = new SimpleDateFormat("MMM");
			lastDate += dateFormat.format(date);
			this.lastRunDate.setText(lastDate);
		}
		updateNumberOfRuns(this.nrOfRuns, this.nrOfRunsLatest, this.nrOfRunsSeason);
		updateVerticalMeters(this.vertMeters, this.vertMetersLatest, this.vertMetersSeason);
		updateSeasonDays(this.seasonDays);
	}

	/**
	 * Does nothing unless the vertical-metre spinners are running. It stops each of the eighteen
	 * frame animations and resets every view to the zero image, so a short value shows leading
	 * zeros.
	 */
	private void stopVertAnimation() {
		if (this.vertAnimationRunning) {
			AnimationDrawable frameAnimation;
			frameAnimation = (AnimationDrawable) this.today_vert1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_vert2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_vert3.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_vert4.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_vert5.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_vert6.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert3.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert4.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert5.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_vert6.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert3.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert4.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert5.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_vert6.getDrawable(); frameAnimation.stop();
			this.today_vert1.setImageResource(R.drawable.number_0);
			this.today_vert2.setImageResource(R.drawable.number_0);
			this.today_vert3.setImageResource(R.drawable.number_0);
			this.today_vert4.setImageResource(R.drawable.number_0);
			this.today_vert5.setImageResource(R.drawable.number_0);
			this.today_vert6.setImageResource(R.drawable.number_0);
			this.latest_vert1.setImageResource(R.drawable.number_0);
			this.latest_vert2.setImageResource(R.drawable.number_0);
			this.latest_vert3.setImageResource(R.drawable.number_0);
			this.latest_vert4.setImageResource(R.drawable.number_0);
			this.latest_vert5.setImageResource(R.drawable.number_0);
			this.latest_vert6.setImageResource(R.drawable.number_0);
			this.season_vert1.setImageResource(R.drawable.number_0);
			this.season_vert2.setImageResource(R.drawable.number_0);
			this.season_vert3.setImageResource(R.drawable.number_0);
			this.season_vert4.setImageResource(R.drawable.number_0);
			this.season_vert5.setImageResource(R.drawable.number_0);
			this.season_vert6.setImageResource(R.drawable.number_0);
			this.vertAnimationRunning = false;
		}
	}

	/**
	 * Public refresh: shows the spinners and fetches the three stat sets again. It does not repeat
	 * UpdateData or the badge request.
	 */
	public void updateRuns() {
		startVertAnimation();
		startRunsAnimation();
		startDaysAnimation();
		new DownhillData().execute();
	}

	/**
	 * Puts a clockanimation drawable in each of the eighteen metre views. Each start is posted to
	 * the view's queue, so it runs after the current UI work and not while the drawable is still
	 * being set up. The flag is set at once, so a second call before the stop does nothing.
	 */
	private void startVertAnimation() {
		if (!this.vertAnimationRunning) {
			// Positions 1 to 6 use clockanimation1 to clockanimation6, so the digits in a row do
			// not spin in step.
			this.today_vert1.setImageResource(R.drawable.clockanimation1); this.today_vert1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert1.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_vert2.setImageResource(R.drawable.clockanimation2); this.today_vert2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert2.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_vert3.setImageResource(R.drawable.clockanimation3); this.today_vert3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert3.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_vert4.setImageResource(R.drawable.clockanimation4); this.today_vert4.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert4.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_vert5.setImageResource(R.drawable.clockanimation5); this.today_vert5.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert5.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_vert6.setImageResource(R.drawable.clockanimation6); this.today_vert6.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_vert6.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert1.setImageResource(R.drawable.clockanimation1); this.latest_vert1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert1.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert2.setImageResource(R.drawable.clockanimation2); this.latest_vert2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert2.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert3.setImageResource(R.drawable.clockanimation3); this.latest_vert3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert3.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert4.setImageResource(R.drawable.clockanimation4); this.latest_vert4.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert4.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert5.setImageResource(R.drawable.clockanimation5); this.latest_vert5.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert5.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_vert6.setImageResource(R.drawable.clockanimation6); this.latest_vert6.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_vert6.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert1.setImageResource(R.drawable.clockanimation1); this.season_vert1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert1.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert2.setImageResource(R.drawable.clockanimation2); this.season_vert2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert2.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert3.setImageResource(R.drawable.clockanimation3); this.season_vert3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert3.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert4.setImageResource(R.drawable.clockanimation4); this.season_vert4.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert4.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert5.setImageResource(R.drawable.clockanimation5); this.season_vert5.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert5.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_vert6.setImageResource(R.drawable.clockanimation6); this.season_vert6.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_vert6.getDrawable();
					frameAnimation.start();
				}
			});
			this.vertAnimationRunning = true;
		}
	}

	/**
	 * Same pattern as the metre spinners, for the three season-days views, using clockanimation1
	 * to 3 in order.
	 */
	private void startDaysAnimation() {
		if (!this.daysAnimationRunning) {
			this.season_days1.setImageResource(R.drawable.clockanimation1); this.season_days1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_days1.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_days2.setImageResource(R.drawable.clockanimation2); this.season_days2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_days2.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_days3.setImageResource(R.drawable.clockanimation3); this.season_days3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_days3.getDrawable();
					frameAnimation.start();
				}
			});
			this.daysAnimationRunning = true;
		}
	}

	/**
	 * Stops the three day spinners and resets them to zero only when they were started. The casts
	 * rely on the drawables that startDaysAnimation set.
	 */
	private void stopDaysAnimation() {
		if (this.daysAnimationRunning) {
			AnimationDrawable frameAnimation;
			frameAnimation = (AnimationDrawable) this.season_days1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_days2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_days3.getDrawable(); frameAnimation.stop();
			this.season_days1.setImageResource(R.drawable.number_0);
			this.season_days2.setImageResource(R.drawable.number_0);
			this.season_days3.setImageResource(R.drawable.number_0);
			this.daysAnimationRunning = false;
		}
	}

	/**
	 * The runs spinners use clockanimation2, 1 and 4 for positions 1 to 3 in every row; the flag
	 * guards against starting them twice.
	 */
	private void startRunsAnimation() {
		if (!this.runsAnimationRunning) {
			this.today_runs1.setImageResource(R.drawable.clockanimation2); this.today_runs1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_runs1.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_runs2.setImageResource(R.drawable.clockanimation1); this.today_runs2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_runs2.getDrawable();
					frameAnimation.start();
				}
			});
			this.today_runs3.setImageResource(R.drawable.clockanimation4); this.today_runs3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) today_runs3.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_runs1.setImageResource(R.drawable.clockanimation2); this.latest_runs1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_runs1.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_runs2.setImageResource(R.drawable.clockanimation1); this.latest_runs2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_runs2.getDrawable();
					frameAnimation.start();
				}
			});
			this.latest_runs3.setImageResource(R.drawable.clockanimation4); this.latest_runs3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) latest_runs3.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_runs1.setImageResource(R.drawable.clockanimation2); this.season_runs1.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_runs1.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_runs2.setImageResource(R.drawable.clockanimation1); this.season_runs2.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_runs2.getDrawable();
					frameAnimation.start();
				}
			});
			this.season_runs3.setImageResource(R.drawable.clockanimation4); this.season_runs3.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) season_runs3.getDrawable();
					frameAnimation.start();
				}
			});
			this.runsAnimationRunning = true;
		}
	}

	/**
	 * Stops and zeroes all nine run digit views, but only after startRunsAnimation has set the
	 * flag. The stop must come before updateNumberOfRuns writes digits, or those digits are
	 * replaced by zeros.
	 */
	private void stopRunsAnimation() {
		if (this.runsAnimationRunning) {
			AnimationDrawable frameAnimation;
			frameAnimation = (AnimationDrawable) this.today_runs1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_runs2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.today_runs3.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_runs1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_runs2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.latest_runs3.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_runs1.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_runs2.getDrawable(); frameAnimation.stop();
			frameAnimation = (AnimationDrawable) this.season_runs3.getDrawable(); frameAnimation.stop();
			this.today_runs1.setImageResource(R.drawable.number_0);
			this.today_runs2.setImageResource(R.drawable.number_0);
			this.today_runs3.setImageResource(R.drawable.number_0);
			this.latest_runs1.setImageResource(R.drawable.number_0);
			this.latest_runs2.setImageResource(R.drawable.number_0);
			this.latest_runs3.setImageResource(R.drawable.number_0);
			this.season_runs1.setImageResource(R.drawable.number_0);
			this.season_runs2.setImageResource(R.drawable.number_0);
			this.season_runs3.setImageResource(R.drawable.number_0);
			this.runsAnimationRunning = false;
		}
	}
}
