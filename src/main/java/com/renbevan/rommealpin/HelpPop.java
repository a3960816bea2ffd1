/*
 * Shows a help dialog whose body is HTML text fetched for a page id from a web service through
 * JsonCache. showHelp stores the page id, shows the dialog with its spinner and starts GetText.
 * GetText fills the shared message field through pageText off the UI thread, then postGetText
 * replaces the spinner with the text and makes its links tappable. The static pageText methods can
 * also be called without a dialog.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpPop {
	private Context context;
	private AlertDialog.Builder builder;
	private TextView text;
	private ProgressBar load;
	private JsonCache jsoncache;
	private String message, pageID;

	public HelpPop(Context theContext) {
    	context = theContext;

    	// Initiate cache manager, 24 h cache time
		jsoncache = new JsonCache(context, 86400000L);
	}
	
	/**
	 * The page id is kept in the pageID field because GetText reads it from there and not from its
	 * execute argument.
	 */
	public void showHelp(Integer page) {
		pageID = String.valueOf(page);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.help, (ViewGroup) ((Activity) context).findViewById(R.layout.help));

		text = (TextView) layout.findViewById(R.id.text);
		load = (ProgressBar) layout.findViewById(R.id.loader);
		
		builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.help));
		builder.setView(layout);

		builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// The dialog appears at once with the spinner showing; the text arrives later through
		// postGetText. The close button's empty listener relies on the dialog closing itself when
		// a button is pressed.
		builder.create().show();
		
		new GetText().execute(page);
	}
	
    private class GetText extends AsyncTask<Integer, Integer, Long> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        	postGetText();
        }

        @Override
        protected void onPreExecute() {
        	// Clears the shared message before each fetch, so a failed fetch shows empty text and
        	// not the previous page.
        	message = "";
        }

		@Override
		protected Long doInBackground(Integer... pageID) {
			// Runs off the UI thread and hands its result to postGetText only through the message
			// field.
			message = pageText(jsoncache, HelpPop.this.pageID);
			return null;
		}
    }

	static String pageText(JsonCache jsoncache, String pageID) {
		return pageText(jsoncache, "http://apps.example/webservices/Service.asmx/", pageID);
	}

	/** The text of the service's GetPageText page pageID, as HTML; "" when it can't be had. */
	static String pageText(JsonCache jsoncache, String service, String pageID) {
		String message = "";
		// For example, pageID 7 gives the service base followed by GetPageText?pageID=7&sortIDs=2.
		String url = service + "GetPageText?pageID="+pageID+"&sortIDs=2";

		Logger.log(url);

		try {
			// Fetched through the cache passed in; a null result leaves message as the empty
			// string.
			String result = jsoncache.loadFile(url);
			Logger.log(result);
			
			if(result != null) {
				JSONObject jsondata = new JSONObject(result);

				Logger.log("GetPageText (WIM)\n" + jsondata.toString(1));
				
				if(jsondata != null) {
					if(jsondata != null) {
						// Text parent object
			            try {
							// The payload is an array under key d. Each element's Text overwrites
							// message, so the last element's text is returned. The two characters
							// backslash and n become <br /> so that Html.fromHtml shows a line
							// break, so A\nB becomes A<br />B.
							JSONArray ja = jsondata.getJSONArray("d");

				            for(int i = 0; i < ja.length(); i++) {
					            JSONObject jo = (JSONObject) ja.get(i);
					            message = jo.getString("Text").replace("\\n", "<br />");
				            }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}	
		} catch (IllegalStateException e) {
			Logger.log(e.toString());
		} catch (JSONException e) {
			Logger.log(e.toString());
		}

		return message;
	}

	/**
	 * Runs on the UI thread from onPostExecute; LinkMovementMethod makes links in the rendered
	 * HTML respond to taps.
	 */
	private void postGetText() {
		load.setVisibility(View.GONE);
		text.setText(Html.fromHtml(message));
		text.setVisibility(View.VISIBLE);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.invalidate();
	}
}
