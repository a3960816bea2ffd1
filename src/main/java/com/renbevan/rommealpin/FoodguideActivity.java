/*
 * Shows a swipeable carousel of restaurant cards on a SurfaceView inside a tab of a parent
 * RommeActivity. onCreate prepares the image cache folder, the card sound and a background scaled
 * to the screen, then builds a FoodCarousel whose constructor starts RenderCards in the
 * background. RenderCards fills the shared cards list from the restaurant JSON and renders each
 * card into a bitmap; postRender then allows touches and draws the first frame. A touch-down
 * starts a thread that redraws the carousel while the finger moves and changes rotation. Touch-up
 * stops that thread and either opens RestaurantActivity for a tapped card or starts a second
 * thread that snaps to the nearest card.
 */
package com.renbevan.rommealpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevan.utils.ImageTools;
import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state shared with the inner FoodCarousel: the cards list, the scaled background, the tap
 * bounds and the canvasReady flag that both drawing threads check.
 */
public class FoodguideActivity extends Activity {

    /**
     * Set to the activity itself in onCreate, so inner classes and helpers use the activity as
     * their Context.
     */
    private Context context;
    
    /**
     * Dropped on pause and stop and rebuilt in onResume, so each resume gets a fresh surface view
     * and fresh threads.
     */
    private FoodCarousel fc;
    /**
     * Sized in onCreate to the display width and to the height minus the tab bar; doDraw and
     * drawBackground paint it at the origin under the cards.
     */
    private Bitmap backgroundBitmap;

    /**
     * Guards setContentView; onPause and onStop clear it so onResume installs a new carousel.
     */
    private boolean contentViewIsSet = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; both thread loops only lock the
     * canvas while it is true.
     */
    private boolean canvasReady = false;
    /**
     * One-based card number: the carousel starts at rotation 15*card-15, so card 3 gives rotation
     * 30 and front index 2.
     */
    private int startCard = 1;
    private SharedPreferences settings;

    /**
     * Built in onCreate from the screen scale, but RenderCards later reuses this field for each
     * card and leaves it null.
     */
    private Matrix matrix;
    private float scalex;
    private float scaley;
    
    private SoundPool soundPool;
	private int soundId;
	private AudioManager audioManager;
	
	private ProgressDialog loader;
	
	private List<CardData> cards;
	
	private Display display;
	private File cacheDir;
	
	/**
	 * Passed to JsonCache as the age limit for the restaurant list, in milliseconds.
	 */
	private static final long MAX_TEXT_AGE = 5 * 60 * 1000;  // 5 minutes
	/**
	 * Compared with a cached image file's last-modified time; older files are downloaded again.
	 */
	private static final long IMAGE_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Chosen in the FoodCarousel constructor from the display width; 0 moves the card text up and
	 * hides the position dots.
	 */
	private int size = 1; // 0 = small, 1 = large

	/**
	 * Dot radius and gap in pixels for the row of position dots drawn above the cards.
	 */
	private float dotWidth = 7;
	private float dotSpace = 15;
	/**
	 * Screen rectangle of the front card, recorded by doDraw and tested on touch-up to detect a
	 * tap on it.
	 */
	private int clickXStart = 0;
	private int clickXStop = 0;
	private int clickYStart = 0;
	private int clickYStop = 0;
	/**
	 * A touch whose final x is fewer pixels than this from its down x counts as a tap, even if
	 * move events arrived.
	 */
	private final static int MIN_MOVE_VAL = 5;

	/**
	 * Scale lost per card step from the front: one step away draws at 1-0.13=0.87, two steps at
	 * 0.74.
	 */
	private float scaleSize = 0.13f;
	/**
	 * Card size in dp; ImageTools.convertDpToPx turns it into pixels wherever bitmaps or layouts
	 * need it.
	 */
	private float cardWidth = 240;
	private float cardHeight = 349;
	/**
	 * Degrees between neighbouring cards; card i is in front when rotation equals i*15.
	 */
	private int cardRotation = 15;
	/**
	 * Cards whose angle from the front is outside plus or minus 50 degrees are not drawn, which
	 * with 15-degree steps keeps those within three steps.
	 */
	private float maxAngle = 50;

	/**
	 * Only headlineTextSize feeds a Paint; the other sizes go to TextView.setTextSize on the
	 * rendered cards.
	 */
	private float headlineTextSize = 38;
	private float titleTextSize = 21;
	private float timeTextSize = 18;
	private float infoTextSize = 15;
	private float moreTextSize = 13;

	/**
	 * Baseline y of the headline text, lowered to 22 on narrow screens.
	 */
	private float titleY = 70;

	/**
	 * Set from the SoundPool load listener; playSound logs and plays nothing until it is true.
	 */
	private boolean audioLoaded = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Makes the volume keys control the music stream, the same stream the card sound plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Prefers a subfolder of the external cache when external storage is mounted, otherwise
		// the internal cache folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        File sdDir = context.getExternalCacheDir();
	        cacheDir = new File(sdDir, "restaurant");
	    } else {
	    	cacheDir = context.getCacheDir();
	    }

		// The .nomedia marker is only created when the folder is new, keeping cached images out of
		// media scans.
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
		
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		// Load the sound
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// Loading is asynchronous; the listener only flips the flag, whatever the status.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				audioLoaded = true;
			}
		});
		soundId = soundPool.load(context, R.raw.card, 1);

		// Get dimensions
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes only the size of the background into outWidth and outHeight, without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		opts.inTempStorage = new byte[16 * 1024];
			
		BitmapFactory.decodeResource(getResources(), R.drawable.bg_app, opts);
        display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Requires the activity to be hosted by RommeActivity; a reported bar height of 0 falls
        // back to 38 pixels.
        int barHeight = ((RommeActivity) getParent()).getBarHeight();
        if (barHeight == 0) {
        	barHeight = 38;
        }
        
        Log.d("Resort", "display width: " + display.getWidth());
        Log.d("Resort", "display height: " + display.getHeight());
        // Example: a 480x854 display with a 38 px bar and a 320x480 background gives scalex 1.5
        // and scaley 816/480=1.7.
        scalex = (float)display.getWidth() / opts.outWidth;
        scaley = (float)(display.getHeight() - barHeight) / opts.outHeight;
        Logger.log("Scale: " + scaley + ", " + scalex);

        matrix = new Matrix();
        matrix.postScale(scalex, scaley);

        // Load the background
        BitmapFactory.Options oppbg = new BitmapFactory.Options();
        oppbg.inTempStorage = new byte[16 * 1024];
        
        // Both default to 1 so createScaledBitmap gets a non-zero size if the bounds decode
        // reported nothing.
        int newW = 1;
    	int newH = 1;
    	
    	if (opts.outWidth > 0) {
    		// Source width times scalex equals the display width, and height times scaley equals
    		// the height above the bar.
    		newW = (int)(opts.outWidth * scalex);
    		Log.d("Resort", "width: " + newW);
    	}
    	if (opts.outHeight > 0) {
    		newH = (int)(opts.outHeight * scaley);
    		Log.d("Resort", "height: " + newH);
    	}
    	
    	// Second decode, this time with pixels, since the first options object only read the
    	// bounds.
    	Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_app, oppbg);
        backgroundBitmap = Bitmap.createScaledBitmap(background, newW, newH, false);

		fc = new FoodCarousel(this, startCard);

		// The flag stays set until pause or stop, so onResume does not replace this first
		// carousel.
		if (!contentViewIsSet) {
			setContentView(fc);
			contentViewIsSet  = true;
		}
	}
	
	/**
	 * Returns a fresh cached copy if one exists, otherwise downloads; null when the download or
	 * decode fails.
	 */
	public Bitmap getBitmap(String url, String type) { 
		// Spaces become %20 before hashing, so the same encoded URL names the file here and in
		// downloadImage.
		String realUrl = url.replace(" ", "%20");
	    // The file name is the URL hash with its minus sign removed plus the type, for example
	    // -12345 becomes 12345.jpg.
	    String filename = String.valueOf(realUrl.hashCode()).replace("-", "") + "." + type;
	    File f = new File(cacheDir, filename);
	    Date d = new Date();
	    Bitmap b = null;

	    BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[16 * 1024];

	    // A file younger than 24 hours is decoded from disk; an older one is downloaded and
	    // overwritten by writeFile.
	    if (f.exists()) {
	        if (d.getTime() - f.lastModified() > IMAGE_MAX_AGE) {
	        	// Download again
	        	b = downloadImage(realUrl, type);
	        } else {
	        	b = BitmapFactory.decodeFile(f.getPath(), opts);
	        }
	    } else {
	    	b = downloadImage(realUrl, type);
	    }

	    return b;
	}
	
	/**
	 * Fetches and decodes the image, caching it under the same hashed name getBitmap uses; any
	 * exception is logged and yields null.
	 */
	public Bitmap downloadImage(String url, String type) { 
		Bitmap bitmap = null;
		
	    String filename = String.valueOf(url.hashCode()).replace("-", "") + "." + type;
	    File f = new File(cacheDir, filename);
        
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // Only a decoded bitmap is written, so a failed decode leaves any old cache file
            // untouched.
            if (bitmap != null) writeFile(bitmap, f, type);
        } catch (Exception e) {
        	Logger.log(e.getMessage());
        	bitmap = null;
        }
        
        return bitmap;
	}
	
	/**
	 * Type "png" selects PNG and any other type JPEG at quality 80; errors are logged and the
	 * stream is always closed.
	 */
	private void writeFile(Bitmap bmp, File f, String type) {
		Bitmap.CompressFormat format;
        if (type.equals("png")) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
		
		FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bmp.compress(format, 80, out);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try { if (out != null) out.close(); }
        	catch(Exception e) {
        		Logger.log(e.getMessage());
        	}
        }
	}

	/**
	 * Stores the one-based card a rebuilt carousel starts on; onTouchEvent passes current+1 on
	 * each touch-up.
	 */
	public void setCard(int card) {
		startCard = card;
	}
	
	@Override 
	protected void onDestroy() {
		Logger.log("onDestroy");
		
		super.onDestroy();
	}
	
	/**
	 * Clearing the flag and the view here makes onResume build a new carousel; the surface
	 * callbacks stop the threads.
	 */
	@Override 
	protected void onPause() {
		Logger.log("onPause");
		contentViewIsSet = false;
		fc = null;
		
		super.onPause();
	}
	
	@Override 
	protected void onStop() {
		Logger.log("onStop");
		contentViewIsSet = false;
		fc = null;
		
		super.onStop();
	}
	
	/**
	 * Rebuilds the carousel after a pause or stop, starting at the last card saved by setCard.
	 */
	@Override 
	protected void onResume() {
		Logger.log("onResume");
		RommeActivity.trackScreen("FoodGuide");
		
		if (!contentViewIsSet) {
			fc = null;
			fc = new FoodCarousel(this, startCard);
			setContentView(fc);
			
			contentViewIsSet = true;
		}

	    super.onResume();
	}
	
	/**
	 * Dismisses any earlier dialog first so only one spinner shows; it cannot be cancelled and
	 * postRender dismisses it.
	 */
	private void showLoader (String message) {
		if (loader != null) loader.dismiss();
		loader = new ProgressDialog(context);
		loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		loader.setTitle(message);
 		loader.setMessage(context.getResources().getString(R.string.please_wait));
		loader.setCancelable(false);
		loader.show();
	}
	
	/**
	 * A first back press, not a key repeat, switches the parent tab host to tab 0 and consumes the
	 * event; other keys use the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back switches to the first tab
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	((RommeActivity) getParent()).getTabHost().setCurrentTab(0);
        	return true;
        }
 
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onLowMemory() {
		Logger.log("LOW MEMORY!");
		
		super.onLowMemory();
	}
  
	/**
	 * Draws the cards as a fan rotated about a pivot above the screen; rotation in degrees decides
	 * which card is in front and is changed by touch and by the snap thread.
	 */
	@SuppressLint("Override")
	public class FoodCarousel extends SurfaceView implements SurfaceHolder.Callback {
		private FoodpanelUpdateThread mUpdateThread;
		private FoodpanelFixThread mFixThread;
		
		/**
		 * Touches are ignored until RenderCards finishes and postRender sets this.
		 */
		private boolean renderingDone = false;
		/**
		 * Last pointer position; a value of 0 skips the rotation step for that event.
		 */
		private int lastX = 0;
		private int lastY = 0;
		/**
		 * Volatile flags read on the UI thread to decide whether a thread still needs stopping or
		 * may be started.
		 */
		private volatile boolean updateThreadStopped = false;
		private volatile boolean fixThreadStopped = false;
		private Context context;
		private Paint paint; 
		private Paint dotPaint;
		private Paint textPaint;
		/**
		 * Index of the front card, recomputed from rotation in every doDraw and used by the
		 * touch-up handling.
		 */
		private int current = 0;
		private boolean isMoving = false;
		private int downX = 0;
		/**
		 * Degrees, kept between -30 and 15*(card count)+15 by onTouchEvent.
		 */
		private float rotation;
		private int defaultCard;
		private Matrix transform;
		/**
		 * Last in-range front index, reused when rotation maps outside the list.
		 */
		private int lastCurrent = 0;
		
		/**
		 * Only builds cards when the shared list is empty, so a carousel rebuilt after resume
		 * reuses the cards already rendered.
		 */
		private class RenderCards extends AsyncTask<URL, Integer, Long> {

    		protected Long doInBackground(URL... arg0) {
    			// A synchronized list because doDraw reads it from the drawing threads while this
    			// task adds to it.
    			if (cards == null) {
    				cards = Collections.synchronizedList(new ArrayList<CardData>());
    			}

    			if (cards.size() == 0 || cards.isEmpty()) {
    				// Get restaurants
    				try {
        				String url = "http://apps.resort.example/webservices/Service.asmx/GetRestaurants";
	    				// JsonCache returns the restaurant JSON, reusing a copy younger than five
	    				// minutes.
	    				JsonCache jc = new JsonCache(context, MAX_TEXT_AGE);
	    				JSONObject jsondata = new JSONObject(jc.loadFile(url));
	    				Logger.log("GetRestaurants (WIM)\n" + jsondata.toString(1));
	    		    
	    				if (jsondata != null && jsondata != null) {
		    		 		try {
								// Expects an array under "d"; the Open text has commas turned into
								// periods, so "11,30" becomes "11.30". A JSONException in one
								// entry ends the loop and keeps the cards added before it.
								JSONArray ja = jsondata.getJSONArray("d");
								
		    		 			for (int i = 0; i < ja.length(); i++) {
		    		 				JSONObject jo = (JSONObject) ja.get(i);
		    		 				if (cards != null) {
		    		 					cards.add(new CardData(
		    	    					Integer.parseInt(jo.getString("ID")),
		    	    					jo.getString("Name"), 
		    	    					"http://www.resort.example" + jo.getString("Image"), 
		    	    					jo.getString("ShortText"),
		    	    					jo.getString("Open").replace(",", "."),
		    	    					jo.getString("FullText")
		    		 					));
		    		 				}
		    		 			}
		    		        } catch (JSONException e) {
		    			        e.printStackTrace();
		    		        }
	    				}
    				} catch (IllegalStateException e) {
    					Logger.log(e.toString());
    			    } catch (JSONException e) {
    			    	Logger.log(e.toString());
    			    }
    				
    				// Vertical offsets in dp of the card's text rows, moved up for the small
    				// layout.
    				float titleMarginTop = 170;
    				float timeMarginTop = 210;
    				float infoMarginTop = 240;
    				float moreMarginTop = cardHeight - 60;
    				float moreMarginBottom = cardHeight - 10;
    				
    				if (size == 0) {
    					titleMarginTop = 160;
        				timeMarginTop = 190;
        				infoMarginTop = 220;
        				moreMarginTop = cardHeight - 80;
    					moreMarginBottom = cardHeight - 30;
    				}
    				
    				if (cards != null) {
		        		for (CardData c : cards) {
		        			// The layout is never attached to a window: each child gets explicit
		        			// bounds through layout(), and dispatchDraw later paints them onto a
		        			// bitmap.
		        			CustomRelativeLayout card = new CustomRelativeLayout(context);
		        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        				ImageTools.convertDpToPx(cardWidth, context),
		        				ImageTools.convertDpToPx(cardHeight, context)
		        			);
		        			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		        			card.setLayoutParams(params);

		                	ImageView newImage = new ImageView(context);
		                	// Runs getBitmap on this background thread, so a download delays the
		                	// card and the loader stays up until all are done.
		                	newImage.setImageBitmap(getBitmap(c.getImage(), "jpg"));
		                	newImage.setAdjustViewBounds(true);
		                	// Image box inset 15 dp from the sides, from 15 dp down to 160 dp.
		                	newImage.layout(
			    		    		ImageTools.convertDpToPx(15, context), 
			    		    		ImageTools.convertDpToPx(15, context), 
			    		    		ImageTools.convertDpToPx(cardWidth - 15, context), 
			    		    		ImageTools.convertDpToPx(160, context)
			    		    );
		                	card.addView(newImage);

		                	TextView titleText = new TextView(context);
		                	titleText.setText(c.getTitle());
		                	titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/shortcut.ttf"));
		                	titleText.setTextColor(Color.BLACK);
		                	titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		                	titleText.setTextSize(titleTextSize);
		                	titleText.setMaxLines(1);
		                	// Title row spans from titleMarginTop to 200 dp, inset 10 dp each
		                	// side.
		                	titleText.layout(
			    		    		ImageTools.convertDpToPx(10, context), 
			    		    		ImageTools.convertDpToPx(titleMarginTop, context), 
			    		    		ImageTools.convertDpToPx(cardWidth - 10, context), 
			    		    		ImageTools.convertDpToPx(200, context)
			    		    );
		                	card.addView(titleText);

		                   	TextView timeText = new TextView(context);
		                   	timeText.setText(c.getTime());
		                	timeText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/shortcut.ttf"));
		                   	timeText.setTextColor(Color.parseColor("#0053a0"));
		                   	timeText.setGravity(Gravity.CENTER_HORIZONTAL);
		                   	timeText.setTextSize(timeTextSize);
		                   	timeText.setMaxLines(1);
		                   	// Opening-time row runs from timeMarginTop to 240 dp.
		                   	timeText.layout(
			    		    		ImageTools.convertDpToPx(10, context), 
			    		    		ImageTools.convertDpToPx(timeMarginTop, context), 
			    		    		ImageTools.convertDpToPx(cardWidth - 10, context), 
			    		    		ImageTools.convertDpToPx(240, context)
			    		    );
		                   	card.addView(timeText);
		                   	
		                	TextView infoText = new TextView(context);
		                	infoText.setText(c.getInfo());
		                	infoText.setTextColor(Color.BLACK);
		                	infoText.setGravity(Gravity.CENTER_HORIZONTAL);
		                	infoText.setTextSize(infoTextSize);
		                	infoText.setMaxLines(2);
		                	// Info row allows two lines between infoMarginTop and 300 dp.
		                	infoText.layout(
			    		    		ImageTools.convertDpToPx(15, context), 
			    		    		ImageTools.convertDpToPx(infoMarginTop, context), 
			    		    		ImageTools.convertDpToPx(cardWidth - 15, context), 
			    		    		ImageTools.convertDpToPx(300, context)
			    		    );
		                	card.addView(infoText);

		                	TextView moreText = new TextView(context);
		                	moreText.setText(getResources().getString(R.string.read_more));
		                	moreText.setTextColor(Color.parseColor("#ee3b33"));
		                	moreText.setGravity(Gravity.CENTER_HORIZONTAL);
		                	moreText.setTextSize(moreTextSize);
		                	moreText.setMaxLines(1);
		                	// The read-more row sits near the card bottom, 60 dp and 10 dp from it
		                	// in the large layout.
		                	moreText.layout(
			    		    		ImageTools.convertDpToPx(10, context), 
			    		    		ImageTools.convertDpToPx(moreMarginTop, context), 
			    		    		ImageTools.convertDpToPx(cardWidth - 10, context), 
			    		    		ImageTools.convertDpToPx(moreMarginBottom, context)
			    		    );
		                	card.addView(moreText);

		                	BitmapFactory.Options opt = new BitmapFactory.Options();
		        			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		        			opt.inDither =  false;
		        			opt.inTempStorage = new byte[16 * 1024];
		        			// The card background is decoded again for every card and scaled to
		        			// the card width in pixels, keeping its aspect.
		        			Bitmap cardImage = BitmapFactory.decodeResource(getResources(), R.drawable.rotatecard, opt);
		        			// Example: 240 dp at density 1.5 is 360 px, so a 480 px wide resource
		        			// scales by 0.75.
		        			float scale = (float)ImageTools.convertDpToPx(cardWidth, context) / cardImage.getWidth();
		        			matrix = new Matrix();
		        			matrix.postScale(scale, scale);
		        			
		        			// The scaled copy is made before the original is recycled.
		        			Bitmap cardBg = Bitmap.createBitmap(cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), matrix, false); 
		        			matrix = null;
		        			cardImage.recycle();
		        			
		        			// Target bitmap of the card size in pixels; the background is drawn
		        			// first, then the text and image views over it.
		        			Bitmap returnedBitmap = Bitmap.createBitmap(
		        				ImageTools.convertDpToPx(cardWidth, context), 
		        				ImageTools.convertDpToPx(cardHeight, context), 
		        				Bitmap.Config.ARGB_8888
		        			);
		        			Canvas canvas = new Canvas(returnedBitmap);
		        			canvas.drawBitmap(cardBg, 0, 0, paint);
		        			card.dispatchDraw(canvas);

		        			c.setBitmap(returnedBitmap);
		                	
		        			// Clean up
		        			cardBg.recycle();
		        			// Hints a collection after each card, as each loop step decodes and
		        			// discards full bitmaps.
		        			System.gc();
		        		}
    				}
				}
    			
    			return null;
    		}

    		protected void onProgressUpdate(Integer... progress) {
    			// Nothing yet
    		}

    		/**
    		 * Runs on the UI thread after doInBackground returns, so postRender can dismiss the
    		 * dialog.
    		 */
    		protected void onPostExecute(Long result) {
    			postRender();
    		}
    		
    		protected void onPreExecute() {
    			// Nothing yet
    		}
    	}
        
        public FoodCarousel(Context context, int card) {
            super(context);
            this.context = context;
            defaultCard = card;
            // Card 1 gives rotation 0, card 2 gives 15, placing the chosen card in front.
            rotation = (cardRotation * defaultCard) - cardRotation;

            setZOrderOnTop(false);

            setFocusable(true);

            Logger.log(Build.MODEL);
            if (Build.MODEL.equals("HTC Wildfire") || 
        		Build.MODEL.equals("HTC Desire")) {
        		Logger.log("BUGGY!");
        	} else {
        		Logger.log("Not so buggy");
        	}
            
            // The spinner shows only while no cards exist yet; postRender removes it.
            if (cards == null || cards.isEmpty() || cards.size() == 0) {
            	showLoader(getResources().getString(R.string.updating_restaurants));
            }
            
            transform = new Matrix();
            
            paint = new Paint();
            paint.setAntiAlias(true);
                     
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            dotPaint.setColor(Color.parseColor("#33000000"));

            // Card size
            if (display.getWidth() > 240) {
            	size = 1;
            } else {
            	size = 0;

            	headlineTextSize = 17;
            	titleY = 22;
            }
            
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/shortcut.ttf"));
            textPaint.setTextSize(headlineTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setShadowLayer(1, 1, 1, Color.parseColor("#AA000000"));

            // Registers this view for surfaceCreated and surfaceDestroyed, which draw the first
            // frame and stop the threads.
            getHolder().addCallback(this);
            
            // Threads are created here but only started by touch handling.
            mUpdateThread = new FoodpanelUpdateThread(this);
            mFixThread = new FoodpanelFixThread(this);
            
            new RenderCards().execute();
        }
        
        /**
         * Plays at the music stream's current level as a ratio, for example 6 of 15 gives 0.4,
         * unless the enable_audio setting is off.
         */
        public void playSound() {
        	if (settings.getBoolean("enable_audio", true)) {
	        	// Get the current volume 
				float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
				float volume = actualVolume / maxVolume; 
			
				// Is the sound loaded already? 
				if (audioLoaded) {
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
				} else {
					Logger.log("Audio not loaded");
				}
        	}
        }
        
    	/**
    	 * Allows touch handling and draws one frame through the update thread if it still exists,
    	 * then removes the spinner.
    	 */
    	public void postRender() {
    		renderingDone = true;
    		
			if (mUpdateThread != null) {
				mUpdateThread.firstRun();
			}
			
    		if (loader != null) {
    			loader.dismiss();
    			loader = null;
    		}
    	}
    	
        /**
         * Called from the drawing threads and from firstRun; draws background, cards, dots and
         * headline, and records the front card's bounds.
         */
        public void doDraw(Canvas canvas) {
		    canvas.drawColor(Color.BLACK);
		    canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		    
		    if (cards != null && !cards.isEmpty()) {
		        // Keeps rotation from growing past a full turn: exactly plus or minus 360 becomes
		        // 0, beyond it 360 is taken off.
		        if (rotation == 360 || rotation == -360) {
		        	rotation = 0;
		        } else if (rotation > 360) {
		        	rotation = rotation - 360;
		        } else if (rotation < -360) {
		        	rotation = rotation + 360;
		        }
		        
		        // Rounds to the nearest card, for example rotation 37 gives 2.47 and front index
		        // 2.
		        current = Math.round(rotation / cardRotation);
		        if (current < 0 || current >= cards.size()) {
		        	current = lastCurrent;
				} else {
					lastCurrent = current;
				}
		    	
		        int posy = 0;
    			if (cards.size() > 0) {    				
		    		// Cards before the front are drawn first from the start, then the rest from
		    		// the end down to the front, so the front card lands on top.
		    		for (int i = 0; i < current; i++) {
		    			float r = rotation - (cardRotation * i);
		    			
		    			Bitmap b = cards.get(i).getBitmap();
		    			if (b != null) {
		    				int posx = (display.getWidth() - b.getWidth()) / 2;
		    				posy = (display.getHeight() - b.getHeight()) / 2;

			    			float distance = (rotation - (cardRotation * i));
			    			
			    			if (distance <= 0) {
			    				distance = distance * -1;
			    			}
			    			
			    			// Example: a card 30 degrees away draws at 1-2*0.13=0.74; a result at
			    			// or below 0 is replaced by scaleSize.
			    			float cardScale = 1 - (distance / cardRotation * scaleSize);
			    			if (cardScale <= 0) {
			    				cardScale = scaleSize;
			    			}
			    			// Rotates about a point one card height above the top centre so cards
			    			// swing in an arc, then scales about the centre and moves to the
			    			// screen middle.
			    			transform.setRotate(r, b.getWidth() / 2, -b.getHeight());
			    			transform.postScale(cardScale, cardScale, b.getWidth() / 2, b.getHeight() / 2);
			    			transform.postTranslate(posx, posy);

			    			// Cards rotated 50 degrees or more either way are skipped.
			    			if (r < maxAngle && r > -maxAngle) {
			    				canvas.drawBitmap(b, transform, paint);
			    			}
		    			}
		    		}
		    		
		    		for (int i = cards.size() - 1; i >= current; i--) {
		    			float r = rotation - (cardRotation * i);
		    			
		    			Bitmap b = cards.get(i).getBitmap();
		    			if (b != null) {
		    				int posx = (display.getWidth() - b.getWidth()) / 2;
		    				posy = (display.getHeight() - b.getHeight()) / 2;
		    				
			    			float distance = (rotation - (cardRotation * i));
			    			
			    			if (distance <= 0) {
			    				distance = distance * -1;
			    			}
			    			
			    			float cardScale = 1 - (distance / cardRotation * scaleSize);
							if (cardScale <= 0) {
								cardScale = scaleSize;
			    			}

							transform.setRotate(r, b.getWidth() / 2, -b.getHeight());
							transform.postScale(cardScale, cardScale, b.getWidth() / 2, b.getHeight() / 2);
							transform.postTranslate(posx, posy);
			    			
							if (r < maxAngle && r > -maxAngle) {
								canvas.drawBitmap(b, transform, paint);
							}
	                    
							// Tap bounds use the unrotated, unscaled bitmap at its centred
							// position.
							if (i == current) {
								clickXStart = posx;
								clickXStop = clickXStart + b.getWidth();
								
								clickYStart = posy;
								clickYStop = clickYStart + b.getHeight();
							}
		    		    }
		    		}
		    		
		    		
		    		if (size == 1) {
		    			// Centres the dot row; for width 480 and 5 cards: 5*22=110, 110/2-15=40,
		    			// 240-40-3.5 gives 196.5 for the first dot, then every 22 px.
		    			float dotStartX = (display.getWidth() / 2) - ((((dotWidth + dotSpace) * cards.size()) / 2) - dotSpace) - (dotWidth / 2);
		    			
		    			for (int i = 0; i < cards.size(); i++) {
		    				if (i == current) {
		    					dotPaint.setColor(Color.parseColor("#99000000"));
		    				} else {
		    					dotPaint.setColor(Color.parseColor("#33000000"));
		    				}
		    				// Dots sit 30 px above the posy of the last card drawn; the front dot
		    				// is darker.
		    				canvas.drawCircle(dotStartX + ((dotWidth + dotSpace) * i), posy - 30, dotWidth, dotPaint);
		    			}
		    		}
		    		
	    			canvas.drawText(context.getResources().getString(R.string.restaurants), display.getWidth() / 2, titleY, textPaint);
		    	}
		    }
        }
        
        /**
         * Paints the background alone; surfaceCreated uses it before the full frame.
         */
        public void drawBackground(Canvas canvas) {
        	canvas.drawColor(Color.BLACK);
        	canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }

        /**
         * Angle of the vector (x, y) from the vertical in degrees, negated, so a positive x gives
         * a negative result.
         */
        private float xyToDegrees(float x, float y) {
			float result =  (float) Math.toDegrees(Math.atan2(x, y));
            return -result;
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float r) {
            rotation = r;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Always consumes the event; nothing happens until rendering is done.
         */
        public boolean onTouchEvent(MotionEvent event) {
        	if (renderingDone) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		// A new touch cancels a running snap before the redraw thread starts.
            		if (!fixThreadStopped) {
            			mFixThread.setRunning(false);
            			stopFixThread();
            		}
            		
            		lastX = (int) event.getX();
            		lastY = (int) event.getY();
            		
            		downX = (int) event.getX();
            		
        			startUpdateThread();
            	}

        		if (event.getAction() == MotionEvent.ACTION_MOVE) {
        			isMoving = true;
        		}

            	// The actual movement
            	if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                	&& lastX != 0 && lastY != 0 && cards != null) {
                    float newRotation;
                    
                    if (lastX < (int) event.getX()) {
                    	float x = event.getX() - lastX;
                    	newRotation = rotation + xyToDegrees(x, event.getY() + ImageTools.convertDpToPx(cardHeight, context));
                    } else {
                    	float x = lastX - event.getX();
                    	newRotation = rotation - xyToDegrees(x, event.getY() + ImageTools.convertDpToPx(cardHeight, context));
                    }
                    
                    // Clamps rotation to one step before the first card and one past the last;
                    // with 8 cards the range is -30 to 135.
                    if (newRotation < -(cardRotation * 2)) {
                    	newRotation = -(cardRotation * 2);
                    }
                    if (newRotation > (cards.size() * cardRotation) + cardRotation) {
                    	newRotation = (cards.size() * cardRotation) + cardRotation;
                    }
                    
                    rotation = newRotation;
                    
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }

            	// Reset when we touch UP
            	if (event.getAction() == MotionEvent.ACTION_UP) {
            		// Saves the front card so a rebuilt carousel reopens on it.
            		setCard(current + 1);

        			if (!updateThreadStopped) {
        				stopUpdateThread();
        			}

        			// A small net move counts as a tap even when move events arrived.
        			if (Math.abs(downX - lastX) < MIN_MOVE_VAL) {
        				isMoving = false;
        			}

        			// A tap inside the front card's bounds opens its restaurant, with haptic
        			// feedback unless the setting is off.
        			if (!isMoving && event.getX() >= clickXStart && event.getX() <= clickXStop
        				&& event.getY() >= clickYStart && event.getY() <= clickYStop) {

        				if (settings.getBoolean("haptic_feedback", true)) {
        					setHapticFeedbackEnabled(true);
        			    	performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        				}

        				if (cards != null) {
    	        			if (cards.get(current) != null) {
    	        				startRestaurantActivity(cards.get(current));
    	        			}
        				}
            		} else if (isMoving) {
                       	// Snap to the nearest card
                       	if (fixThreadStopped) {		
                            // A drag ends by snapping to the front card's exact angle, for example
                            // index 3 to 45 degrees.
                            startFixThread(current * cardRotation);
                        }
                    	isMoving = false;
                    }
            	}
        	}
        	
        	return true;
        }

        /**
         * Recreates threads nulled by earlier stops, draws one frame, then lets the thread loops
         * draw.
         */
        public void surfaceCreated(SurfaceHolder holder) {
        	if (mUpdateThread == null) {
        		mUpdateThread = new FoodpanelUpdateThread(this);
        	}
        	if (mFixThread == null) {
        		mFixThread = new FoodpanelFixThread(this);
        	}
        	
        	mUpdateThread.drawBackground();
    		mUpdateThread.update();
    			
    		canvasReady = true;
        }

        /**
         * Stops and joins both threads so neither locks the canvas after the surface is gone.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
        	stopUpdateThread();
        	stopFixThread();
        	
        	canvasReady = false;
        }
        
        /**
         * A Thread can be started only once, so the stop methods null the field and the start
         * methods build a fresh instance; startUpdateThread first stops one still running, as after
         * a gesture that ended in a cancel.
         */
        private void startUpdateThread() {
        	stopUpdateThread();
        	if (mUpdateThread == null) {
        		mUpdateThread = new FoodpanelUpdateThread(this);
        	}
        	
        	if (mUpdateThread != null) {
	    		// The flag is cleared before start so touch-up knows to stop this thread.
	    		updateThreadStopped = false;
	    		mUpdateThread.setRunning(true);
	    		mUpdateThread.start();
        	}
        }
        
        /**
         * Clears the run flag and joins, waiting for any frame in progress; the field is nulled so
         * the next start makes a new thread.
         */
        private void stopUpdateThread() {
        	if (mUpdateThread != null) {
        		updateThreadStopped = true;
	    		mUpdateThread.setRunning(false);
	    		
                try {
                	mUpdateThread.join();
                } catch (InterruptedException e) {
                	Logger.log(e.getMessage());
                }
	            
	            mUpdateThread = null;
        	}
        }
        
        /**
         * The target is set before start so the run loop compares against it from its first check.
         */
        private void startFixThread(float targetRotation) {
        	if (mFixThread == null) {
        		mFixThread = new FoodpanelFixThread(this);
        	}
        	
        	if (mFixThread != null) {
	    		fixThreadStopped = false;
	    		mFixThread.setRunning(true);
	    		mFixThread.setTarget(targetRotation);
	    		mFixThread.start();
        	}
        }
        
        /**
         * Same stop and join as for the update thread; the next snap builds a new instance.
         */
        private void stopFixThread() {
            if (mFixThread != null) {
            	fixThreadStopped = true;
            	mFixThread.setRunning(false);

                try {
                	mFixThread.join();
                } catch (InterruptedException e) {
                	Logger.log(e.getMessage());
                }
	            
	            mFixThread = null;
        	}
        }
        
		/**
		 * Redraws frames back to back while running, skipping the lock while canvasReady is false.
		 */
		private class FoodpanelUpdateThread extends Thread { 
			  private SurfaceHolder mHolder;
			  private FoodCarousel mPanel;
			  private volatile boolean mRun = false;
			   
			  public FoodpanelUpdateThread(FoodCarousel panel) {
			    mPanel = panel;
			    mHolder = mPanel.getHolder(); 
			    // Both threads set the same RGBA_8888 format on the shared holder.
			    mHolder.setFormat(PixelFormat.RGBA_8888);
			  }
			   
			  public void setRunning(boolean run) {
			    mRun = run;
			  }
			  
			  public void drawBackground() {
				Canvas c = mHolder.lockCanvas();
                if (c != null) {
                	mPanel.drawBackground(c);
                	mHolder.unlockCanvasAndPost(c);
                }
			  }
			  
			  /**
			   * Draws a single frame on the caller's thread; postRender calls it on the UI thread.
			   */
			  public void firstRun() {
				Canvas c = mHolder.lockCanvas();
                if (c != null) {
                	mPanel.doDraw(c);
                	mHolder.unlockCanvasAndPost(c);
                }
			  }
			  
			  public void update() {
				Canvas c = mHolder.lockCanvas();
                if (c != null) {
                	mPanel.doDraw(c);
                	mHolder.unlockCanvasAndPost(c);
                }
			  }
			   
			  @Override
			  public void run() {
			    while (mRun) {
			    	if (canvasReady) {
						Canvas c = mHolder.lockCanvas();
	                    if (c != null) {
		                    mPanel.doDraw(c);
		                    mHolder.unlockCanvasAndPost(c);
		                }
			    	}
			    }
			  }
		}
        
        /**
         * Jumps rotation straight to the target in one frame and then plays the card sound, which
         * also plays if the loop ends by being stopped.
         */
        private class FoodpanelFixThread extends Thread {
        	private SurfaceHolder mHolder;
			private FoodCarousel mPanel;
			private volatile boolean mRun = false;
			private float targetRotation = 0;
			
        	public FoodpanelFixThread(FoodCarousel panel) { 
        		mPanel = panel; 
        		mHolder = mPanel.getHolder(); 
        		mHolder.setFormat(PixelFormat.RGBA_8888); 
        	} 
        	
        	public void setRunning(boolean run) { 
        		mRun = run; 
        	}

        	public void setTarget(float tr) { 
        		this.targetRotation = tr; 
        	}
        	
        	@SuppressLint("NewApi")
			@Override 
        	public void run() { 
        		// Loops while rotation differs from the target and running is allowed; the first
        		// frame that gets a canvas sets the target and ends the loop.
        		while ((mPanel.getRotation() < targetRotation || mPanel.getRotation() > targetRotation) && mRun) { 
        			if (canvasReady) {
	    				Canvas c = mHolder.lockCanvas(); 
	    				if (c != null) { 	            	
	    					mPanel.setRotation(targetRotation);
	    					mRun = false;
	    					
	    					mPanel.doDraw(c); 
	    					mHolder.unlockCanvasAndPost(c); 
	    				} 
        			} 
        		} 

        		// Play sound when the card is in place
        		mPanel.playSound();
        	} 
        }
	}
	
	/**
	 * Passes the card's ID, full text, title, image URL and opening time as extras;
	 * REORDER_TO_FRONT brings an existing RestaurantActivity forward.
	 */
	private void startRestaurantActivity(CardData c) {
		Intent restaurantintent = new Intent().setClass(context, RestaurantActivity.class);
		restaurantintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		restaurantintent.putExtra("ID", c.getID());
		restaurantintent.putExtra("text", c.getFulltext());
		restaurantintent.putExtra("title", c.getTitle());
		restaurantintent.putExtra("image", c.getImage());
		restaurantintent.putExtra("open", c.getTime());
		startActivity(restaurantintent);
	}
}
