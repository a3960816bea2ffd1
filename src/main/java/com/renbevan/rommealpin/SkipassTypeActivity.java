/*
 * Lets the user type a ski pass number and checks it against a remote CheckValid JSON service
 * before handing it back to the calling activity. Save shows a blocking spinner and starts the
 * ValidateSkipass task. Its background step posts the number and stores the outcome in the shared
 * skipassVerified and chipid fields. When the task finishes on the UI thread, postValidateSkipass
 * dismisses the spinner. It then either sets RESULT_OK with the number under the "skipass" extra
 * and closes, or shows an invalid-pass warning. Cancel closes without setting a result.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class SkipassTypeActivity extends Activity {
	private EditText edSkipass;
	private SharedPreferences settings;
	private ProgressDialog loader;
	private Context context;
	/**
	 * Written by the background task and read in postValidateSkipass; it stays false unless a
	 * response explicitly reports the pass as valid.
	 */
	private boolean skipassVerified = false;
	/**
	 * Holds the typed number only after a successful check, and is set back to an empty string
	 * when the service answers false.
	 */
	private String chipid = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skipasstype);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        
        // Set font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(font);
        Button buttonSave = (Button) findViewById(R.id.button_save);
		buttonSave.setTypeface(font);
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setTypeface(font);
        
		edSkipass = (EditText) findViewById(R.id.skipass);
        
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set vibrate
				if(settings.getBoolean("haptic_feedback", true)) { 
					// Vibration happens only when haptic_feedback is on, and an unset preference
					// counts as on.
					v.setHapticFeedbackEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				// Closing without setResult leaves the caller with the activity's default canceled
				// result.
				finish();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set vibrate
				if(settings.getBoolean("haptic_feedback", true)) { 
					v.setHapticFeedbackEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}				
				// The spinner is shown before the task starts so it covers the whole request;
				// postValidateSkipass dismisses it.
				showLoader(getString(R.string.validating_skipass));
				new ValidateSkipass().execute();
			}
		});
	}
	
	private void showLoader(String title) {
		loader = new ProgressDialog(context);
		loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loader.setTitle(title);
		loader.setMessage(context.getResources().getString(R.string.please_wait));
		// Not cancelable, so it stays on screen until postValidateSkipass dismisses it.
		loader.setCancelable(false);
		loader.show();        	
	}
	
	private void postValidateSkipass() {
		if (loader != null) {
			loader.dismiss();
		}
		// Three cases all leave this false and end in the warning toast: an empty entry, a failed
		// request, or a false or missing answer.
		if (skipassVerified) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("skipass", chipid);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else {
			Logger.toast(SkipassTypeActivity.this, 
				getString(R.string.invalid_skipass), 
				Logger.CODE_WARNING);
		}
	}
	
	private class ValidateSkipass extends AsyncTask<URL, Integer, Long> {
		@Override
		protected void onPreExecute() { }
		
	     protected Long doInBackground(URL... urls) {
	    	 // Reset first so a previous successful check cannot carry over into this attempt.
	    	 skipassVerified = false;
	    	 String skipassnr = edSkipass.getText().toString();
	    	 // Empty input skips the request entirely and goes straight to the invalid-pass toast.
	    	 if (skipassnr.length() > 0) {
	    		 // Prepare
		    	 HttpClient client = new DefaultHttpClient();
		    	 // 30000 ms gives both connecting and reading a 30-second limit.
		    	 HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000); 
		    	 HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		    	 HttpResponse response = null; 
		    	 JSONObject json = new JSONObject();
		    	 
		    	 try {
		    		 String url = "http://apps.skiresort.example/Release/Android/2.2/Services/";
		    		 url += "AxessService.svc/";
		    		 url += "CheckValid";
	        		 HttpPost post = new HttpPost(url);
	        		 post.setHeader("Content-Type","application/json; charset=utf-8");
					 json.put("chipId", skipassnr);
					 StringEntity se = new StringEntity(json.toString());
					 Logger.log("CheckValid" + "\n" + json.toString(1));
					 post.setEntity(se);
	        		 response = client.execute(post);
				} catch (Exception e) {
	        		Logger.log(e.toString());
	    			// This runs on the task's worker thread, so the toast is posted to the UI
	    			// thread. response stays null here, so the invalid-pass toast from
	    			// postValidateSkipass follows as well.
	    			runOnUiThread(new Runnable() { public void run() {
	    			Logger.toast(context, 
            			getString(R.string.verify_fail_timeout), 
            			Logger.CODE_WARNING);
	    			} });
	        	} 
	        		 
	    		 if (response != null) {
	        		try {
	    				InputStream in = response.getEntity().getContent();
	    				String result = RestClient.convertStreamToString(in);
	    				if (result != null) {
	    		        	JSONObject jsondata = new JSONObject(result);
	    		        	Logger.log("CheckValidResult" + "\n" + jsondata.toString(1));
	    					if (jsondata != null) {
	    						// A missing or null CheckValidResult is treated as not valid, and
	    						// the raw body is logged.
	    						if (!jsondata.isNull("CheckValidResult")) {
	    							skipassVerified = jsondata.getBoolean("CheckValidResult");
	    							if (skipassVerified) {
	    								chipid = skipassnr;
	    							} else {
	    								chipid = "";
	    							}
	    						} else {
	    							Logger.log(result);
	    							skipassVerified = false;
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
	    		 // Releases the client's connections whether the request and parsing succeeded or
	    		 // not.
	    		 client.getConnectionManager().shutdown();
	    	 }
	         return null;
	     }

	     protected void onProgressUpdate(Integer... progress) { }

	     /**
	      * Runs on the UI thread after doInBackground, so the dialog and toast calls in
	      * postValidateSkipass are made there.
	      */
	     protected void onPostExecute(Long result) {
	    	 postValidateSkipass();
	     }
	 }
}
