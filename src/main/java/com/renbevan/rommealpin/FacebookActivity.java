/*
 * Screen that builds a post from the day's ski statistics, optional text and an optional gallery
 * photo, and sends it to Facebook through the Facebook SDK's request call. onCreate and onResume
 * fill the statistics views from the parent RommeActivity, then call checkOverlay. checkOverlay
 * covers the form with a blocking layer until the user is logged in to the app and holds a valid
 * Facebook session. The post button asks for confirmation, takes a copy of the message, shows a
 * spinner and runs FacebookPost off the UI thread; when it finishes, the form is cleared and the
 * spinner closed. A picked photo is turned into a file path in onActivityResult, kept in
 * imagePath, and decoded by loadImage for the preview and again for the upload.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.renbevan.utils.FBTools;
import com.renbevan.utils.ImageTools;
import com.renbevan.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FacebookActivity extends Activity {
	/**
	 * Session object built in onCreate from the app id; FBTools.setTokens loads its tokens there
	 * and again on each resume, and both checkOverlay and FacebookPost depend on it.
	 */
	private Facebook facebook;
	private Context context;
	private RelativeLayout body;
	private String fbMessage;
	/**
	 * Full-size layer that checkOverlay adds over body; because it is clickable it takes every
	 * tap, so the form beneath can't be used while it is shown.
	 */
	private LinearLayout overlay;
	private Typeface font;
	/**
	 * Created by showLoader just before FacebookPost starts and dismissed in postFacebookPost, so
	 * the task must not be started without calling showLoader first.
	 */
	private ProgressDialog loader;
	private ImageView photo;
	private SharedPreferences settings;
	private Button postBtn, photoBtn, remBtn, skidataBtn;
	/**
	 * Path of the photo to upload; null or "" means a plain status post. It is set in
	 * onActivityResult and reset to "" by the remove button and after each post.
	 */
	private String imagePath;
	/**
	 * Request code passed to startActivityForResult by the photo button and matched again in
	 * onActivityResult.
	 */
	private static final int RESULT_SELECT_PICTURE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.facebook);
    	context = this;
    	facebook = new Facebook(FBTools.FB_APPLICATIONID);
    	FBTools.setTokens(this, facebook);
    	
    	body = (RelativeLayout) findViewById(R.id.body);
    	font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
    	// Null when the activity is not hosted inside a RommeActivity, in which case the
    	// statistics views keep their layout text.
    	RommeActivity romme = (RommeActivity) getParent();

    	overlay = new LinearLayout(context);
    	LayoutParams op = new LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT);  // size
    	op.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
    	overlay.setLayoutParams(op);
    	overlay.setBackgroundColor(getResources().getColor(R.color.overlay));
    	overlay.setClickable(true);
    	
    	overlay.setGravity(Gravity.CENTER);
    	overlay.setOrientation(LinearLayout.VERTICAL);

    	if(romme != null) {
			TextView nrOfRuns = (TextView) findViewById(R.id.runs);
			TextView vertMeter = (TextView) findViewById(R.id.vmeter);
			TextView pins = (TextView) findViewById(R.id.pins);
			
    		// This will run when the activity is invoked
    		if(romme.getNrOfRuns() != null) {
    			nrOfRuns.setText(Html.fromHtml("<b>"+getResources().getString(R.string.number_of_runs)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + romme.getNrOfRuns()));
    		} else {
    			nrOfRuns.setText(Html.fromHtml("<b>"+getResources().getString(R.string.number_of_runs)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + "0"));
    		}
    		if(romme.getNrOfRuns() != null) {
    			vertMeter.setText(Html.fromHtml("<b>"+getResources().getString(R.string.vertical_meters)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + romme.getVertMeters()));
    		} else {
    			vertMeter.setText(Html.fromHtml("<b>"+getResources().getString(R.string.vertical_meters)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + "0"));
    		}
    		// A pin string of one character or less counts as no pins, so the pins line is hidden
    		// and also left out of the text the skidata button adds.
    		if(romme.getPinString().length() > 1) {
    			pins.setText(Html.fromHtml("<b>"+getResources().getString(R.string.earned_pins) + ":</b> " + romme.getPinString()));
    			pins.setVisibility(View.VISIBLE);
    		} else {
    			pins.setVisibility(View.GONE);
    		}
    	}
    	
    	photo = (ImageView) findViewById(R.id.myphoto);
    	postBtn = (Button) findViewById(R.id.button_post);
    	postBtn.setTypeface(font);
    	
    	photoBtn = (Button) findViewById(R.id.button_photo);
    	photoBtn.setTypeface(font);
		remBtn = (Button) findViewById(R.id.button_nophoto);
    	remBtn.setTypeface(font);
    	
    	skidataBtn = (Button) findViewById(R.id.button_addskidata);
    	skidataBtn.setTypeface(font);

        TextView title = (TextView) findViewById(R.id.facebooktitle);
        title.setTypeface(font);
        
    	// Removing the photo only clears imagePath and hides the preview; FacebookPost then sees
    	// the empty path and posts to the feed instead.
    	remBtn.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}

	        	imagePath = "";
	        	photo.setVisibility(View.GONE);
			}
	    });

    	postBtn.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
		        
	            new AlertDialog.Builder(context)
	                .setTitle(getString(R.string.post_to_facebook))
	                .setMessage(getString(R.string.post_to_facebook_confirm))
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton){
	        				// The message is read here on the UI thread because doInBackground
	        				// uses fbMessage and must not touch views.
	        				fbMessage = ((EditText) findViewById(R.id.message)).getText().toString();

	        				RommeActivity.trackEvent("Facebook", "Send", "Skiday");

	        				// Start post process
	        		        showLoader(getResources().getString(R.string.posting_to_facebook));
	        				// showLoader on the line above must run first, because
	        				// postFacebookPost, reached from onPostExecute, dismisses the loader
	        				// field.
	        				new FacebookPost().execute();
	                    }
	                })
	                .setNegativeButton(getString(R.string.no), null)
	                .show();
	    	}
	    });
    	
    	photoBtn.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}

	            // Any app that returns image content can answer; the Uri it returns is turned into
	            // a file path in onActivityResult.
	            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	            intent.setType("image/*");
	            startActivityForResult(intent, RESULT_SELECT_PICTURE);
	    	}
	    });

    	skidataBtn.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}

	        	// The block starts with two newlines so it sits below the user's own text, and it
	        	// copies the visible text of the statistics views, with the pins line only while
	        	// that line is shown. It is appended only if the message does not already contain
	        	// it, so repeated taps add it once.
	        	String skiData = "";
	        	skiData += "\n\n" + ((TextView) findViewById(R.id.runs)).getText().toString() + "\n";
	        	skiData += ((TextView) findViewById(R.id.vmeter)).getText().toString();
	        	if(((TextView) findViewById(R.id.pins)).getVisibility() == View.VISIBLE) {
	        		skiData += "\n" + ((TextView) findViewById(R.id.pins)).getText().toString();
	        	}

		        // Populate message
	        	if(!((EditText) findViewById(R.id.message)).getText().toString().contains(skiData)) {
	        		((EditText) findViewById(R.id.message)).setText(((EditText) findViewById(R.id.message)).getText().toString() + skiData);
	        	}
	    	}
	    });

    	// Runs last because it needs body, font and the facebook session to be set up.
    	checkOverlay();
    }
    
    /**
     * Rebuilds the overlay each time from two checks: the app login reported by the parent
     * RommeActivity, and FBTools.validate on the session. Logged out shows only the
     * must-be-logged-in text. Logged in but with no valid session shows the must-be-connected text
     * plus a login button. Logged in with a valid session removes the overlay.
     */
    private void checkOverlay() {
    	// Check overlay
		LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The login button is 100 by 46 dp, converted to pixels for the current screen density.
		LayoutParams fp = new LayoutParams(ImageTools.convertDpToPx(100, context) , ImageTools.convertDpToPx(46, context));  // size

		TextView ot = new TextView(this);
    	ot.setLayoutParams(tp);
    	ot.setGravity(Gravity.CENTER);
    	ot.setTypeface(font);
    	ot.setTextColor(Color.WHITE);
    	ot.setTextSize(22);
    	ot.setPadding(25, 0, 25, 0);
    	
    	Button fb = new Button(this);
    	fb.setLayoutParams(fp);
    	fb.setBackgroundColor(Color.TRANSPARENT);
    	fb.setBackgroundResource(R.drawable.fblogin);
    	fb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	        	if(settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}

				// Opens AccountActivity in edit mode with scroll set. When the user comes back,
				// onResume reloads the tokens and calls checkOverlay again, so the overlay goes
				// away once the session is valid.
				Intent intent = new Intent().setClass(context, AccountActivity.class);
				intent.putExtra("mode", "edit");
		        intent.putExtra("scroll", true);
		        startActivity(intent);
			}
		});

    	if(((RommeActivity) getParent()).isLoggedIn()) {
    		ot.setText(context.getResources().getString(R.string.must_be_connected_to_facebook));
    		// Extra bottom padding leaves room between the text and the login button added below
    		// it in this state.
    		ot.setPadding(25, 0, 25, 25);
		} else {
    		ot.setText(context.getResources().getString(R.string.must_be_logged_in));
    		ot.setPadding(25, 0, 25, 0);
		}
    	
    	if(!FBTools.validate(context, facebook) || !((RommeActivity) getParent()).isLoggedIn()) {
			// Check authentication
    		body.removeView(overlay);
			overlay.removeAllViews();
			overlay.addView(ot);
			if(((RommeActivity) getParent()).isLoggedIn()) {
				Logger.log("Adding Facebook-button");
				overlay.addView(fb);
			}
			body.addView(overlay);
		} else {
			body.removeView(overlay);
		}
    }
    
    /**
     * Shows a spinner that can't be cancelled and keeps it in loader so that postFacebookPost can
     * dismiss it.
     */
    private void showLoader(String message) {
		loader = new ProgressDialog(context);
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setTitle(message);
        loader.setMessage(context.getResources().getString(R.string.please_wait));
        loader.setCancelable(false);
        loader.show();
    }
    
    /**
     * Runs on the UI thread from onPostExecute after every post attempt, since doInBackground
     * catches its own exceptions. It clears the photo and message and closes the loader opened by
     * showLoader.
     */
    private void postFacebookPost() {
    	// Clear fields
    	imagePath = "";
    	photo.setVisibility(View.GONE);
		((EditText) findViewById(R.id.message)).setText("");
		
		loader.dismiss();
		Toast.makeText(context, getResources().getString(R.string.posted_to_facebook), Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Sends the post off the UI thread. execute is called with no URLs and doInBackground returns
     * null, so onPostExecute serves only as the signal that the request has ended.
     */
    private class FacebookPost extends AsyncTask<URL, Integer, Long> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        	postFacebookPost();
        }

        @Override
        protected void onPreExecute() {
        }

		@Override
		protected Long doInBackground(URL... urls) {
			Bundle params = new Bundle();
			params.putString("message", fbMessage);
			byte[] data = null;
	    	try {
	    		// A non-empty imagePath selects the photo upload; null or "" falls through to the
	    		// plain status branch.
	    		if(imagePath != null && !imagePath.equals("")) {
		            ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            // The same loadImage used for the preview decodes the file again here, with
		            // the same power-of-two downscaling and EXIF rotation, and the result is then
		            // encoded as JPEG at quality 75.
		            loadImage(imagePath).compress(CompressFormat.JPEG, 75, bos);
		            data = bos.toByteArray();
		            params.putByteArray("picture", data);
		        	facebook.request("me/photos", params, "POST");
	    		} else {
	    			// Without a photo the text goes to the user's feed as a status update.
	    			params.putString("type", "status");
	    			facebook.request("me/feed", params, "POST");
	    		}
			} catch (FileNotFoundException e) {
				// Errors are only logged; the task still returns normally, so postFacebookPost
				// clears the form afterwards.
				Logger.log(e.getMessage());
			} catch (MalformedURLException e) {
				Logger.log(e.getMessage());
			} catch (IOException e) {
				Logger.log(e.getMessage());
			}
	    	return null;
		}
    }
    
    @Override
    protected void onResume() {
    	RommeActivity.trackScreen("PostSkiDay");

    	RommeActivity romme = (RommeActivity) getParent();
		// Tokens are reloaded on every resume so that a login completed in AccountActivity is seen
		// by checkOverlay below.
		FBTools.setTokens(this, facebook);
    	// Repeats the statistics fill from onCreate so the views show the parent's current values
    	// each time the screen is resumed.
    	if(romme != null) {
			TextView nrOfRuns = (TextView) findViewById(R.id.runs);
			TextView vertMeter = (TextView) findViewById(R.id.vmeter);
			TextView pins = (TextView) findViewById(R.id.pins);

    		// This will run when the activity is invoked
    		if(romme.getNrOfRuns() != null) {
    			nrOfRuns.setText(Html.fromHtml("<b>"+getResources().getString(R.string.number_of_runs)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + romme.getNrOfRuns()));
    		} else {
    			nrOfRuns.setText(Html.fromHtml("<b>"+getResources().getString(R.string.number_of_runs)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + "0"));
    		}
    		if(romme.getNrOfRuns() != null) {
    			vertMeter.setText(Html.fromHtml("<b>"+getResources().getString(R.string.vertical_meters)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + romme.getVertMeters()));
    		} else {
    			vertMeter.setText(Html.fromHtml("<b>"+getResources().getString(R.string.vertical_meters)+" "+getResources().getString(R.string.today).toLowerCase() + ":</b> " + "0"));
    		}
    		if(romme.getPinString().length() > 1) {
    			pins.setText(Html.fromHtml("<b>"+getResources().getString(R.string.earned_pins) + ":</b> " + romme.getPinString()));
    			pins.setVisibility(View.VISIBLE);
    		} else {
    			pins.setVisibility(View.GONE);
    		}
    	}
		
    	checkOverlay();
    	super.onResume();
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
    	boolean response = true;
    	
    	// Only the first key-down of a back press is handled here. It switches the parent's tab
    	// host to tab 0 and returns true, so this activity is not finished; held repeats and other
    	// keys get the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){
    		((RommeActivity) getParent()).getTabHost().setCurrentTab(0);
    		return response;
    	}
    	
    	response = super.onKeyDown(keyCode, event);
    	
    	return response;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) { 
        case RESULT_SELECT_PICTURE:
	        if(resultCode == RESULT_OK) {
        		if(data != null){
					RommeActivity.trackEvent("Facebook", "Add", "Image");

		            //the image URI
		            Uri selectedImageUri = data.getData();
		            
		            //Convert the image URI to the direct file system path of the image file
		            String[] pathsegment = selectedImageUri.getLastPathSegment().split(":");
		            // The id is the text after the last colon of the Uri's last path segment; for
		            // example, both image:42 and a plain 42 give 42.
		            String id = pathsegment[pathsegment.length - 1];

		            String[] imageColumns = {MediaStore.Images.Media.DATA};

		            // getUri picks which MediaStore images table is searched, external only while
		            // external storage is mounted.
		            Uri uri = getUri();
		            // Looks up the DATA column, which holds the file path, for the row whose _ID
		            // equals that id.
		            Cursor imageCursor = getContentResolver().query(uri, imageColumns, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);

		            // If no row matches, imagePath keeps its previous value.
		            if (imageCursor.moveToFirst()) {
		            	imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
		            }
		            imageCursor.close();
		            
		            // The preview uses the downscaled, rotated bitmap; FacebookPost decodes the
		            // file again at upload time.
		            photo.setImageBitmap(loadImage(imagePath));
		            photo.setVisibility(View.VISIBLE);
		        }
	        }
        }
    }
	
	/**
	 * Decodes the file at path into a bitmap shrunk by a power-of-two sample size chosen around an
	 * 800 px limit, then turned to match its EXIF orientation. The file is opened twice: once to
	 * read only its dimensions, and once to decode it at the chosen sample size.
	 */
	public Bitmap loadImage(String path) {
		File f = new File(path);
	    Bitmap b = null;
	    
	    Matrix matrix = new Matrix();
	    ExifInterface exif = null;
	    // Stays 0 for normal, flipped or missing orientation tags, and when EXIF can't be read, so
	    // in those cases no rotation is applied.
	    int rotation = 0;
	    
		try {
			exif = new ExifInterface(path);
		    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    switch (exifOrientation) {
			    case ExifInterface.ORIENTATION_ROTATE_90:
			        rotation = 90;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_180:
			    	rotation = 180;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_270:
			    	rotation = 270;
			        break;
		    }
		    
		    matrix.postRotate(rotation);
		} catch (IOException e) {
			e.printStackTrace();
		}

	    //decode image size
	    int IMAGE_MAX_SIZE = 800;
	    
	    try {
	        //First decode with inJustDecodeBounds=true to check dimensions
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        
	        FileInputStream fis = new FileInputStream(f);
	        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
	        // are allocated.
	        BitmapFactory.decodeStream(fis, null, o);
	        try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Find the correct scale value. It should be the power of 2.
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            // The exponent is log2 of the longest side divided by 800, rounded to the nearest
	            // integer. For 3000 by 2000, 3000/800 is 3.75, whose log2 of 1.91 rounds to 2, so
	            // scale is 4 and the result is about 750 by 500. A 1000 px side gives log2 of
	            // 1.25, which is 0.32 and rounds to 0, so scale is 1 and all 1000 px are kept.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // A sample size of 4 makes the decoder keep every fourth pixel in each direction,
	        // about a sixteenth of the pixels.
	        o2.inSampleSize = scale;

	        FileInputStream fis2 = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis2, null, o2);   
	        try {
				fis2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	    // Check if should rotate
	    if (rotation > 0) {
	        // Rotating by 90 or 270 swaps width and height; the filter flag smooths the resampled
	        // pixels.
	        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); // rotating bitmap
	    }

		return b;
	} 
	
	/**
	 * Returns the internal images table whenever external storage is in any state other than
	 * mounted, and the external table otherwise.
	 */
	private Uri getUri() {
        String state = Environment.getExternalStorageState();
        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
