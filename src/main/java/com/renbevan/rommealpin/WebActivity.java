package com.renbevan.rommealpin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevan.utils.Logger;

public class WebActivity extends Activity {

	private WebView web;
	private ProgressBar loadingBar;

	/**
	 * All three URLs are matched with equals, so scheme, host and trailing slash must match
	 * exactly.
	 */
	protected final String DEFAULT_URL = "https://www.booking-portal.example/bokning/app_debitech.asp";
	protected final String LANDING_URL = "https://www.booking-portal.example/bokning/tack_mobil.asp";
	protected final String CLOSING_URL = "http://payment_complete/";

	protected final boolean FULLSCREEN = false;
	protected final boolean OVERRIDEBACK = true;
	protected final boolean USEJAVASCRIPT = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.web);

		loadingBar = (ProgressBar) findViewById(R.id.progressbar);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
		TextView title = (TextView) findViewById(R.id.paytitle);
		title.setTypeface(font);

		web = (WebView) findViewById(R.id.web);

		web.getSettings().setJavaScriptEnabled(USEJAVASCRIPT);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setBackgroundColor(Color.TRANSPARENT);
		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean override = false;

				// The payment page navigates to CLOSING_URL to signal completion. Returning true
				// stops the WebView from loading that address, and the activity ends with
				// RESULT_OK.
				if (url.equals(CLOSING_URL)) {

					WebActivity.this.setResult(RESULT_OK, null);
					override = true;
					WebActivity.this.finish();

				}

				return override;

			}

		});

		web.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {

				loadingBar.setProgress(progress);

				// The progress frame stays visible at every value below 100.
				if (progress == 100) {

					LinearLayout progressFrame = (LinearLayout) findViewById(R.id.progress);
					progressFrame.setVisibility(View.GONE);

				} else {

					LinearLayout progressFrame = (LinearLayout) findViewById(R.id.progress);
					progressFrame.setVisibility(View.VISIBLE);

				}

			}

		});

		// Clears the cache so each visit fetches the pages afresh.
		web.clearCache(true);

		Bundle extras = getIntent().getExtras();

		// Requires the starting intent to carry extras. Each value is passed through Uri.encode so
		// characters such as spaces or & cannot break the query string.
		String path = DEFAULT_URL + "?BasketId=" + Uri.encode(extras.getString("guid")) + "&FirstName=" + Uri.encode(extras.getString("firstname")) + "&LastName=" + Uri.encode(extras.getString("lastname")) + "&Address=" + Uri.encode(extras.getString("street")) + "&City=" + Uri.encode(extras.getString("city")) + "&ZipCode=" + Uri.encode(extras.getString("zipcode")) + "&Email=" + Uri.encode(extras.getString("email"));

		Logger.log("Path: " + path);

		web.loadUrl(path);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back only sets the result, and super still finishes the activity. RESULT_OK is reported
		// only when the current page is exactly LANDING_URL.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			if (web.getUrl() == null) {
				
				WebActivity.this.setResult(RESULT_CANCELED, null);
				
			} else if (web.getUrl().equals(LANDING_URL)) {
				
				WebActivity.this.setResult(RESULT_OK, null);
				
			} else {
				
				WebActivity.this.setResult(RESULT_CANCELED, null);
				
			}

		}

		return super.onKeyDown(keyCode, event);

	}

}
