/*
 * Shows one restaurant passed in through intent extras. Its HTML text, opening hours and title go
 * straight into the layout, while its image and its menu load in AsyncTasks. The image is read
 * from a disk cache keyed by a hash of its URL, or downloaded into it, and it is downloaded again
 * once the cached file is more than a day old. The menu arrives as JSON through a JsonCache, and
 * postMenu builds it into alternating rows on the UI thread. onCreate must save the padding of the
 * opening-hours block before postMenu runs, because postMenu changes that block's background and
 * then puts the saved padding back.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbevan.utils.JsonCache;
import com.renbevan.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantActivity extends Activity {
	/**
	 * Set to null in onDestroy; postMenu checks it, so no rows are built once the activity is
	 * destroyed.
	 */
	private Context context;
	private File cacheDir;
	private JsonCache jsoncache;
	/**
	 * Saved from the opening-hours block in onCreate and reapplied at the end of postMenu, since
	 * setting a background resource can replace a view's padding.
	 */
	private int paddingTop;
	private int paddingRight;
	private int paddingLeft;
	private int paddingBottom;
	/**
	 * Restaurant id from the ID extra, used in the menu request URL.
	 */
	private int ID;
	private String restaurantName="";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurant);

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; ID, text, open and title are read here, and image is read
		// by LoadImage.
		ID=extras.getInt("ID");
		
		context = this;
		// cache JSON for 5 minutes
		jsoncache = new JsonCache(context, 5 * 60 * 1000L);
		
		// The external cache gets its own restaurant folder; without mounted storage the internal
		// cache dir itself is used.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(context.getExternalCacheDir(), "restaurant");
		} else {
			cacheDir = context.getCacheDir();
		}
		
		// The .nomedia marker, which keeps media scanners out of the folder, is written only when
		// the folder is first created here.
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();			
			
			File nomedia = new File(cacheDir, ".nomedia");
			if(!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}			
		
		((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.no_image_restaurant);			
		// The placeholder set above stays if no bitmap comes back.
		new LoadImage().execute();	
		
    ((TextView)findViewById(R.id.menu_title)).setText(((TextView)findViewById(R.id.menu_title)).getText().toString().toUpperCase());
    ((TextView)findViewById(R.id.menu_title)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/shortcut.ttf"));
  	((TextView)findViewById(R.id.title)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/shortcut.ttf"));	

  	paddingRight = ((LinearLayout)findViewById(R.id.open)).getPaddingRight();
  	paddingLeft = ((LinearLayout)findViewById(R.id.open)).getPaddingLeft();
    paddingTop = ((LinearLayout)findViewById(R.id.open)).getPaddingTop();
    paddingBottom = ((LinearLayout)findViewById(R.id.open)).getPaddingBottom();
    
    ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(extras.getString("text")));
    
		((TextView)findViewById(R.id.open_value)).setText(extras.getString("open"));
		((TextView)findViewById(R.id.open_title)).setText(getResources().getString(R.string.opening_hours).toUpperCase());
		
		((TextView)findViewById(R.id.title)).setText(extras.getString("title"));
		
		// Kept for onResume, which tracks the screen as Restaurant followed directly by this
		// title, with no separator.
		restaurantName=extras.getString("title");	
		
		new Menu().execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RommeActivity.trackScreen("Restaurant"+restaurantName);
	}
    @Override
    protected void onDestroy () {
    	jsoncache = null;
    	context = null;    	
    	System.runFinalization();
    	System.gc();
			
    	super.onDestroy();
    }
    
    /**
     * Fetches and decodes the image at url and saves it to f only if it decoded; any exception is
     * logged and gives null, so callers only test for null.
     */
    public Bitmap downloadImage(String url,File f) {
    	Bitmap bitmap=null;
    	try {    		
    		 URL aURL = new URL(url);
    	     URLConnection conn = aURL.openConnection();
    	     InputStream is = conn.getInputStream();
    	     bitmap = BitmapFactory.decodeStream(is);
    	     is.close();
    	     if(bitmap != null) {
    	    	 writeFile(bitmap,f);
    	     }
    	} catch (Exception e) {
    		Logger.log(e.getMessage());
    	}    	
    	
    	return(bitmap);
    }
    
    /**
     * Replaces only the last match: replaceLast("a.b.c", ".", "-") finds index 3 and returns
     * "a.b-c", and with no match the input comes back unchanged.
     */
    public String replaceLast(String string, String toReplace, String replacement) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos) 
                + replacement 
                + string.substring(pos + toReplace.length(), string.length());
        } else {
            return string;
        }
    }   
    
    /**
     * Saves bmp as JPEG at quality 80, overwriting f; errors are printed only, and the stream is
     * closed whenever it was opened.
     */
    private void writeFile(Bitmap bmp,File f) {
    	FileOutputStream out = null;

    	try {
    	    out = new FileOutputStream(f);
    	    bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
    	} catch (Exception e) {
    	       e.printStackTrace();
    	} finally {
    	       try {
    	           if (out != null) {
    	               out.close();
    	           }
    	       } catch (Exception e) {
    	    	   Logger.log(e.getMessage());
    	       }
    	}
    }
    
	private class LoadImage extends AsyncTask<URL, Integer, Long> {
		/**
		 * Filled on the background thread and handed to postLoadImage by onPostExecute on the UI
		 * thread; the Long result is always null and unused.
		 */
		private Bitmap image;
	    @Override
	    protected void onProgressUpdate(Integer ... progress) {
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	    	postLoadImage(image);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }
	    
		@Override
		protected Long doInBackground(URL... params) {			
			// Spaces become %20 before the URL is both hashed and fetched.
			String url = getIntent().getExtras().getString("image").replace(" ", "%20");
		
			// The file name is the URL hash without its minus sign, so a hash of -12345 gives
			// 12345.jpg.
			String filename = String.valueOf(url.hashCode()).replace("-", "") + ".jpg";
			File f=new File(cacheDir,filename);
			Date date = new Date();
			                    
			BitmapFactory.Options options= new BitmapFactory.Options();
			// A 16 KiB scratch buffer for decoding the cached file.
			options.inTempStorage= new byte[16*1024];	
			                    
			// cached images older than a day are downloaded again
			if(f.exists()) {
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, and a successful download rewrites f,
				// which resets its age.
				if(date.getTime() - f.lastModified() > (24 * 60 * 60 * 1000L)){
					Logger.log("Using new image");
					image = downloadImage(url,f);
				} else {
					Logger.log("Using cached image");
					image = BitmapFactory.decodeFile(f.getPath(),options);
				}
			} else {
				Logger.log("Using new image");
				image = downloadImage(url,f);
			}
		    return(null);
		}		
	}   
    
	private void postLoadImage(Bitmap image) {	
		if(image != null) {
			((ImageView)findViewById(R.id.image)).setImageBitmap(image);
		}
	}
	
	private class Menu extends AsyncTask<URL, Integer, Long> {
		/**
		 * Stays empty when the cache gives nothing or the response fails to parse, and postMenu
		 * then builds no rows.
		 */
		private List<MenuData> menu = new ArrayList<MenuData>();
		// onDestroy drops the activity's cache, so the task keeps its own reference.
		private JsonCache cache = jsoncache;
		
	    @Override
	    protected void onProgressUpdate(Integer ... progress) {
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	    	postMenu(menu);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }
	    
		@Override
		protected Long doInBackground(URL... params) {
			
	     String url = "http://apps.resort.example/webservices/Service.asmx/GetMenu?restaurantId="+ID;          

	     try {
	      String result = cache.loadFile(url);
	      // A null result leaves the menu empty.
	      if(result != null) {
	       JSONObject jsondata = new JSONObject(result);
	       Logger.log("GetMenu (WIM)\n" + jsondata.toString(1));
	       
	       menu = new ArrayList<MenuData>();
	       
	       if(jsondata != null && jsondata != null) {
	        try {	       	
	      	 // Expects an object whose d array holds items with Name, Pris and Desc strings, and
	      	 // Pris is shown as the price.
	      	 JSONArray ja = jsondata.getJSONArray("d");
	      	 for(int i=0;i<ja.length();i++) {
	      	  JSONObject jo = (JSONObject)ja.get(i);
	      	  menu.add(new MenuData(jo.getString("Name"),jo.getString("Pris"),jo.getString("Desc")));
	      	 } 
	        } catch (JSONException e) {
	      	  // A bad item stops the loop but keeps the items already added.
	      	  e.printStackTrace();
	        }
	       }	  
	      }
	     } catch (IllegalStateException e) {
	      // Failures on the response as a whole are only logged.
	      Logger.log(e.toString());
	     } catch (JSONException e) {
	      Logger.log(e.toString());
	     }
	     return(null);
		}
	}	
	
	private void postMenu(List<MenuData> menu) {		
		((LinearLayout)findViewById(R.id.menu)).removeAllViews();
		// x ends as the index of the last row, or 0 for an empty menu, and chooses the background
		// of the bottom block.
		int x=0;
		
		if(menu.size() > 0) {
			((TextView)findViewById(R.id.menu_title)).setVisibility(View.VISIBLE);
		}
		
		for(int i=0;i<menu.size();i++) {
			x=i;
			MenuData m = menu.get(i);

			LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Widths are shared by weight: name 3 and price 2 of the title row's weightSum of 5,
			// so 60% and 40%.
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
			nameParams.weight=3;
			LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
			priceParams.weight=2;
			LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			if(context != null) {
				LinearLayout menuObject = new LinearLayout(context);		
				// Even rows get the dark background, and odd rows get the light one.
				if(i%2==0){
					menuObject.setBackgroundResource(R.drawable.bg_skiday_dark);
				}else{
					menuObject.setBackgroundResource(R.drawable.bg_skiday_light);
				}		
				
				// Integer division runs first: a paddingLeft of 30 gives 30/3*2 = 20, and one of
				// 10 gives 3*2 = 6.
				int menuObjectPadding = paddingLeft/3*2;
				menuObject.setLayoutParams(menuParams);
				menuObject.setPadding(paddingLeft, menuObjectPadding, paddingLeft, menuObjectPadding);		
				menuObject.setOrientation(LinearLayout.VERTICAL);
				
				TextView menuName = new TextView(context);
				TextView menuDesc = new TextView(context);				
				TextView menuPrice = new TextView(context);							
				
				menuName.setText(m.getName().toUpperCase());
				menuName.setTextColor(Color.parseColor("#1a1a1a"));
				menuName.setTextSize(15);
				menuName.setTypeface(null, Typeface.BOLD);		
				menuName.setLayoutParams(nameParams);		
													
				menuPrice.setText(m.getPrice());
				menuPrice.setTextColor(Color.parseColor("#0053a0"));
				menuPrice.setTextSize(15);
				menuPrice.setTypeface(null, Typeface.BOLD);		
				menuPrice.setLayoutParams(priceParams);				
				menuPrice.setGravity(Gravity.RIGHT);
				
				menuDesc.setText(m.getDesc());
				menuDesc.setTextColor(Color.parseColor("#1a1a1a"));
				menuDesc.setTextSize(13);
				menuDesc.setTypeface(null, Typeface.BOLD);			
				menuDesc.setLayoutParams(descParams);
				menuDesc.setPadding(0, 5, 0, 0);
				
				LinearLayout titleObject = new LinearLayout(context);
				titleObject.setWeightSum(5);
				titleObject.setOrientation(LinearLayout.HORIZONTAL);
				titleObject.setLayoutParams(menuParams);
				
				titleObject.addView(menuName);
				titleObject.addView(menuPrice);
				menuObject.addView(titleObject);
				menuObject.addView(menuDesc);
				
				((LinearLayout)findViewById(R.id.menu)).addView(menuObject);
			}
		}

		// The bottom block's background follows the parity of the last row; three rows end on
		// index 2, which is even and picks bg_skiday_bottom, and an empty menu picks it too.
		if(x%2==0) {
			((LinearLayout)findViewById(R.id.open)).setBackgroundResource(R.drawable.bg_skiday_bottom);
		} else {
			((LinearLayout)findViewById(R.id.open)).setBackgroundResource(R.drawable.bg_skiday_bottom_dark);
		}		
		((LinearLayout)findViewById(R.id.open)).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}   
}
