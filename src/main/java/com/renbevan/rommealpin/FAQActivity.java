/*
 * Loads one page of FAQ text in the background and shows it as HTML with clickable links. onCreate
 * sets up the cache and views and starts GetText. GetText writes the shared message field off the
 * UI thread. postGetText then reads that field on the UI thread, hides the spinner and shows the
 * text.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;

/**
 * Shows the FAQ page text from GetPageText.
 */
public class FAQActivity extends Activity {
	/**
	 * The page id passed to HelpPop.pageText.
	 */
	private static final int PAGE_ID = 65690;
	private TextView text;
	private ProgressBar load;
	private JsonCache jsoncache;
	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log("FAQActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);

		// Initiate cache manager, 24 h cache time
		jsoncache = new JsonCache(this, 86400000L);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
		TextView title = (TextView) findViewById(R.id.faqtitle);
		title.setTypeface(font);

		text = (TextView) findViewById(R.id.text);
		load = (ProgressBar) findViewById(R.id.loader);

		// The fetch runs in an AsyncTask, so onCreate returns while the spinner stays visible.
		new GetText().execute(PAGE_ID);
	}

	private class GetText extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected void onPostExecute(Long result) {
			postGetText();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so a text left from an earlier run is
			// never shown.
			message = "";
		}

		@Override
		protected Long doInBackground(Integer... pageID) {
			// message is written here on the worker thread and read in postGetText only after
			// onPostExecute.
			message = HelpPop.pageText(jsoncache, String.valueOf(pageID[0]));
			return null;
		}
	}

	private void postGetText() {
		load.setVisibility(View.GONE);
		// Html.fromHtml turns the page's markup into styled text, and the movement method set
		// below makes its links clickable.
		text.setText(Html.fromHtml(message));
		text.setVisibility(View.VISIBLE);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
