/*
 * Shows a ranked top list fetched from a remote JSON service, with four tab buttons selecting
 * today, yesterday, runs per day or season. When no fetch is running, each button marks itself
 * active, sets the info text, stores the choice in currentListType and calls update. update sets
 * the updating flag, shows the loader, empties the list and starts a Toplist task. That task picks
 * the endpoint and request body from currentListType and parses the reply into its own rows, which
 * are copied into the adapter's list back on the UI thread. postToplist then adds a header or
 * no-data row, refreshes the list, hides the loader and clears updating.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevan.utils.Logger;
import com.renbevan.utils.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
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

public class ToplistActivity extends Activity {
	// Feeds
	private List<ToplistData> toplistdata;
	// Views
	private Context context;
	private TextView infoText;
	private SharedPreferences settings;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	/**
	 * Inline loading overlay switched between VISIBLE and GONE, not a dialog.
	 */
	private RelativeLayout loader;
	private ListView toplist;
	private ToplistAdapter adapter;
	/**
	 * Read by the background task to choose both the endpoint and the parser; it starts as today.
	 */
	private int currentListType = TYPE_TODAY;
	/**
	 * True from update until postToplist. The tab handlers and update ignore requests while it is
	 * set, so only one Toplist task runs at a time.
	 */
	private boolean updating = false;
	// Type
	public static final int TYPE_TODAY = 0;
	public static final int TYPE_YESTERDAY = 1;
	public static final int TYPE_RUNSPERDAY = 2;
	public static final int TYPE_SEASON = 3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Logger.log("ToplistActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toplist);
        
        context = this;
        settings = PreferenceManager.getDefaultSharedPreferences(ToplistActivity.this);
        infoText = (TextView) findViewById(R.id.infotext);
        
        // Set font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
        TextView title = (TextView) findViewById(R.id.toplisttitle);
        title.setTypeface(font);
        title.setText(title.getText().toString().toUpperCase());
        
        // Toplist
        toplist = (ListView) findViewById(R.id.toplist);
        toplist.setClickable(false);
        toplistdata = new ArrayList<ToplistData>();
        // The adapter keeps this same list instance, so later clear and addAll calls appear after
        // notifyDataSetChanged.
        adapter = new ToplistAdapter(this, toplistdata);
        toplist.setAdapter(adapter);
        
        // Buttons
        button1 = (Button) findViewById(R.id.button_1);
        button2 = (Button) findViewById(R.id.button_2);
        button3 = (Button) findViewById(R.id.button_3);
        button4 = (Button) findViewById(R.id.button_4);
        
        // Every tab handler follows the same pattern. The pressed button gets the _a drawable and
        // white text, the others the _i drawable and grey text, and then the list refreshes for
        // the new type.
        button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!updating) {
					// Set vibrate
					if(settings.getBoolean("haptic_feedback", true)) { 
						v.setHapticFeedbackEnabled(true);
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
					infoText.setText(context.getResources().getString(R.string.toplist_text_today));
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_left_a));
					button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button4.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_right_i));
					button1.setTextColor(Color.parseColor("#ffffff"));
					button2.setTextColor(Color.parseColor("#8f8f8f"));
					button3.setTextColor(Color.parseColor("#8f8f8f"));
					button4.setTextColor(Color.parseColor("#8f8f8f"));
					currentListType = TYPE_TODAY;
					update();
				}
			}
		});
        
        button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!updating) {
					// Set vibrate
					if(settings.getBoolean("haptic_feedback", true)) { 
						v.setHapticFeedbackEnabled(true);
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
					infoText.setText(context.getResources().getString(R.string.toplist_text_yesterday));
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_left_i));
					button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_a));
					button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button4.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_right_i));
					button1.setTextColor(Color.parseColor("#8f8f8f"));
					button2.setTextColor(Color.parseColor("#ffffff"));
					button3.setTextColor(Color.parseColor("#8f8f8f"));
					button4.setTextColor(Color.parseColor("#8f8f8f"));
					currentListType = TYPE_YESTERDAY;
					update();
				}
			}
		});
        
        button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!updating) {
					// Set vibrate
					if(settings.getBoolean("haptic_feedback", true)) { 
						v.setHapticFeedbackEnabled(true);
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
					infoText.setText(context.getResources().getString(R.string.toplist_text_runsperday));
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_left_i));
					button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_a));
					button4.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_right_i));
					button1.setTextColor(Color.parseColor("#8f8f8f"));
					button2.setTextColor(Color.parseColor("#8f8f8f"));
					button3.setTextColor(Color.parseColor("#ffffff"));
					button4.setTextColor(Color.parseColor("#8f8f8f"));
					currentListType = TYPE_RUNSPERDAY;
					update();
				}
			}
		});

        button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!updating) {
					// Set vibrate
					if(settings.getBoolean("haptic_feedback", true)) { 
						v.setHapticFeedbackEnabled(true);
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
					infoText.setText(context.getResources().getString(R.string.toplist_text_season));
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_left_i));
					button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_middle_i));
					button4.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonbar_right_a));
					button1.setTextColor(Color.parseColor("#8f8f8f"));
					button2.setTextColor(Color.parseColor("#8f8f8f"));
					button3.setTextColor(Color.parseColor("#8f8f8f"));
					button4.setTextColor(Color.parseColor("#ffffff"));
					currentListType = TYPE_SEASON;
					update();
				}
			}
		});
        
        loader = (RelativeLayout) findViewById(R.id.loader);
        
        // Loads today's list on start, since currentListType begins as TYPE_TODAY.
        update();
    }
    
    /**
     * Clearing and notifying before the task starts empties the screen during loading; rows come
     * back only through onPostExecute.
     */
    private void update() {
    	if (!updating) {
    		updating = true;
    		showLoader();
    		toplistdata.clear();
    		adapter.notifyDataSetChanged();
    		new Toplist().execute();
    	}
    }
	
	private class Toplist extends AsyncTask<URL, Integer, Long> {
		// Filled on the worker thread; the adapter's list gets the rows in onPostExecute.
		private List<ToplistData> rows = new ArrayList<ToplistData>();

		@Override
		protected void onPreExecute() { }
		
	     protected Long doInBackground(URL... urls) {
	    	 String url = "http://apps.skiresort.example/Release/Android/2.2/Services/UserService.svc/";
	    	 String urlappend = "";
	    	 int daysbackintime = 0;
	    	 boolean orderbyverticalfeet = true;
	    	 long msDiff = 0;
	    	 // Example: TYPE_YESTERDAY posts to GetVerticalFeetTopList with msDiff 86400000 (24 ×
	    	 // 60 × 60 × 1000 ms), so the date sent is one day before now. An unknown type leaves
	    	 // urlappend empty and posts to the base path.
	    	 switch (currentListType) {
	    	 case TYPE_TODAY:	// Today
	    		 urlappend += "GetVerticalFeetTopList";
	    		 msDiff = 0;
	    		 break;
	    	 case TYPE_YESTERDAY:	// Yesterday
	    		 urlappend += "GetVerticalFeetTopList";
	    	     msDiff = 86400000;
	    		 break;
	    	 case TYPE_RUNSPERDAY:	// Runs per day
	    		 urlappend += "GetVerticalFeetTopListMost";
	    		 msDiff = 0;
	    		 orderbyverticalfeet = true;
	    		 // Runs per day and season both ask for 200 days back; they differ in endpoint.
	    		 daysbackintime = 200;
	    		 break;
	    	 case TYPE_SEASON:	// Season
	    		 urlappend += "GetVerticalFeetTopList";
	    		 msDiff = 0;
	    		 daysbackintime = 200;
	    		 break;
	    	 default:
	    		 break;
	    	 }
	    	 url += urlappend;
	    	 
	    	 // Prepare
	    	 HttpClient client = new DefaultHttpClient();
	    	 HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000); 
	    	 HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
	    	 HttpResponse response = null; 
	    	 JSONObject json = new JSONObject();
	    	 
	    	 try {
        		 HttpPost post = new HttpPost(url);
        		 post.setHeader("Content-Type","application/json; charset=utf-8");
        		 long milliseconds = System.currentTimeMillis()-msDiff;
				 // The date is sent as milliseconds wrapped in /Date(...+0100)/; for example, 1000
				 // ms becomes "/Date(1000+0100)/".
				 json.put("date", "/Date(" + String.valueOf(milliseconds) + "+0100)/");
				 json.put("daysbackintime", daysbackintime);
				 json.put("orderbyverticalfeet", orderbyverticalfeet);

				 Logger.log(urlappend + "\n" + json.toString(1));
        		 StringEntity se = new StringEntity(json.toString());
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
    		        	Logger.log(jsondata.toString(1));
    					if (jsondata != null) {
    						// The parser follows currentListType. Runs per day reads
    						// GetVerticalFeetTopListMostResult; every other value, default
    						// included, reads GetVerticalFeetTopListResult.
    						switch (currentListType) {
    				    	 case TYPE_TODAY:	// Today
    				    	 case TYPE_YESTERDAY:	// Yesterday
    				    	 case TYPE_SEASON:	// Season
    				    	 default:
    				    		 if (!jsondata.isNull("GetVerticalFeetTopListResult")) {
    				    			 JSONArray ja = jsondata.getJSONArray("GetVerticalFeetTopListResult");
    				    			 for (int i = 0; i < ja.length(); i++) {
    				    				 JSONObject jo = (JSONObject) ja.get(i);
    				    				 // Ranks follow the array order and start at 1, which
    				    				 // keeps 0 and -1 free for the header and no-data rows
    				    				 // added in postToplist. The name is FirstName and
    				    				 // LastName joined by a space.
    				    				 rows.add(new ToplistData(
    				    						 i+1,
    				    						 jo.getString("FirstName") + " " + jo.getString("LastName"), 
    				    						 jo.getInt("SumVerticalFeet"), 
    				    						 jo.getInt("SumRides")));
    				    			 }
    				    		 }
    				    		 break;
    				    	 case TYPE_RUNSPERDAY:	// Runs per day
    				    		 if (!jsondata.isNull("GetVerticalFeetTopListMostResult")) {
    				    			 JSONArray ja = jsondata.getJSONArray("GetVerticalFeetTopListMostResult");
    				    			 for (int i = 0; i < ja.length(); i++) {
    				    				 JSONObject jo = (JSONObject) ja.get(i);
    				    				 rows.add(new ToplistData(
    				    						 i+1,
    				    						 jo.getString("FirstName") + " " + jo.getString("LastName"), 
    				    						 jo.getInt("SumVerticalFeet"), 
    				    						 jo.getInt("SumRides")));
    				    			 }
    				    		 }
    				    		 break;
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
	         // Returns -1 only when no response arrived; a reply that arrives but cannot be parsed
	         // still returns null and shows no toast.
	         return response == null ? -1L : null;
	     }

	     protected void onProgressUpdate(Integer... progress) { }

	     protected void onPostExecute(Long result) {
	    	 // Rows are handed over here rather than in doInBackground, so the adapter's list
	    	 // changes on the UI thread.
	    	 toplistdata.addAll(rows);
	    	 postToplist();
	    	 if (result != null) {
	    		 Logger.toast(context, getString(R.string.update_fail_timeout), Logger.CODE_ERROR);
	    	 }
	     }
	 }
    
    /**
     * Example: three parsed rows become four, a position-0 header followed by ranks 1 to 3. No
     * rows gives a single position -1 entry, which the adapter shows as the no-data message.
     */
    private void postToplist() {
    	if (toplistdata.size() > 0) {
    		toplistdata.add(0, new ToplistData(0, null, 0, 0));
    	} else {
    		toplistdata.add(0, new ToplistData(-1, null, 0, 0));
    	}
    	
		adapter.notifyDataSetChanged();
		loader.setVisibility(View.GONE);
		// Cleared last, after the list is shown, which re-enables the tabs and the menu refresh.
		updating = false;
    }
    
    private void showLoader() {
		loader.setVisibility(View.VISIBLE);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.toplist_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOkAction = true;
		switch (item.getItemId()) {
			// Reloads the current tab; ignored while a fetch is running.
			case R.id.update:
				update();
				break;
			default:
				isOkAction = super.onOptionsItemSelected(item);
				break;
		}
		return isOkAction;
	}
}
