package com.renbevan.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renbevan.rommealpin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Shows a placeholder at once, then fills the ImageView from a file cache or the network on a
 * background thread.
 */
public class ImageLoader {

	public static final int FORMAT_RECTANGLE = 1;
	public static final int FORMAT_LANDSCAPE = 2;
	public static final int FORMAT_SMALL = 3;

	private Context context; 
	private Activity activity;
	private int format;

	public ImageLoader(Context context,  Activity activity, int format) {

		this.context = context;
		this.activity = activity;
		this.format = format;

	}

	public void show(String url, ImageView image, String cachefolder, String ext, long maxage) {

		File cacheDir;
		String state = Environment.getExternalStorageState();

		// The external cache is used only when storage is mounted.
		if (state.equals(Environment.MEDIA_MOUNTED)) {

			File sdDir = this.context.getExternalCacheDir();
			cacheDir = new File(sdDir, cachefolder);

		} else {

			cacheDir = this.context.getCacheDir();

		}

		// .nomedia is created only when the folder is first made. It keeps media scanners from
		// indexing the cached images.
		if (!cacheDir.exists()) {

			cacheDir.mkdirs();

			File nomedia = new File(cacheDir, ".nomedia");

			if (!nomedia.exists()) {

				try {

					nomedia.createNewFile();

				} catch (IOException e){

					e.printStackTrace();

				}

			}

		}

		switch (this.format) {

		case ImageLoader.FORMAT_RECTANGLE:
			image.setImageResource(R.drawable.no_image);
			break;

		case ImageLoader.FORMAT_LANDSCAPE:
			image.setImageResource(R.drawable.no_image_landscape);
			break;

		case ImageLoader.FORMAT_SMALL:
			image.setImageResource(R.drawable.no_image_small);
			break;

		default:
			break;


		}

		Thread imgchild = new Thread(new ImageFetcher(url, ext, cacheDir, maxage, image));

		// A freshly created thread is always NEW, so this check always passes.
		if(imgchild.getState() == Thread.State.NEW){ 

			imgchild.start();

		}

	}

	public Bitmap getBitmap(String url, String ext, File cacheDir, long maxage) {

		// Spaces are encoded before hashing, so "a b" and "a%20b" share one cache file.
		url = url.replace(" ", "%20");

		// Dropping the minus sign makes hashes -1234 and 1234 both map to "1234.jpg".
		String filename = String.valueOf(url.hashCode()).replace("-", "") + "." + ext;
		File f = new File(cacheDir, filename);

		Date d = new Date();
		Bitmap b; 

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[8192];

		if (f.exists()) {

			// maxage is in milliseconds, and 0 or less means a cached file never expires.
			if (maxage > 0 && ((d.getTime() - f.lastModified()) > maxage)) { 

				// Download image from web
				b = downloadImage(url, ext, cacheDir);

			} else {

				// Load image from SD 
				Logger.log("NEW:Load image from SD");

				b = BitmapFactory.decodeFile(f.getPath(), options);

			}

		} else {

			// Download image from web
			b = downloadImage(url, ext, cacheDir);

		}

		return b;

	}

	public Bitmap downloadImage(String url, String ext, File cacheDir) {

		Logger.log("NEW:Download image from web");

		Bitmap b = null;
		// Hashes the url as given; getBitmap passes it already space-encoded, so the name matches
		// the one it checked.
		String filename = String.valueOf(url.hashCode()).replace("-", "") + "." + ext;
		File f = new File(cacheDir, filename);

		try {

			URL u = new URL(url);
			URLConnection conn = u.openConnection();

			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and the caller then shows the
			// placeholder.
			b = BitmapFactory.decodeStream(is);
			is.close();

			// Only a decoded image is cached, so a bad download is tried again next time.
			if (b != null) {

				writeFile(b, f, ext);

			}

		} catch(Exception ex) {

			Logger.log(ex.getMessage());

		}

		return b;

	}

	/**
	 * Returns string unchanged when substring is absent. Example: replaceLast("a.b.c", ".", "_")
	 * gives "a.b_c".
	 */
	public String replaceLast(String string, String substring, String replacement) {

		int index = string.lastIndexOf(substring);

		if (index == -1) {

			return string;

		} else {

			return string.substring(0, index) + replacement + string.substring(index + substring.length());

		}

	}

	private class ImageFetcher implements Runnable {

		private String url;
		private String ext;
		private File cacheDir;
		private long maxage;
		private ImageView image;

		public ImageFetcher(String url, String ext, File cacheDir, long maxage, ImageView image){

			this.url = url;
			this.ext = ext;
			this.cacheDir = cacheDir;
			this.maxage = maxage;
			this.image = image;

		}

		public void run() {

			Bitmap bmp = getBitmap(this.url, this.ext, this.cacheDir, this.maxage);
			BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, this.image);

			Activity currentActivity = null;

			try {

				// Prefers the view's own context when it is an Activity, and otherwise falls back
				// to the activity given to the constructor.
				currentActivity = (Activity) this.image.getContext();

			} catch(java.lang.ClassCastException ex) {

				ex.printStackTrace();

			}

			if (currentActivity != null) {

				currentActivity.runOnUiThread(bmpDisplayer);

			} else {

				ImageLoader.this.activity.runOnUiThread(bmpDisplayer);

			}

		}

	}

	private class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {

			this.bitmap = b;
			this.imageView = i;

		}

		public void run() {

			// A failed load falls back to the same placeholder shown before loading began.
			if (this.bitmap != null) {

				this.imageView.setImageBitmap(this.bitmap);

			} else {

				switch (ImageLoader.this.format) {

				case ImageLoader.FORMAT_RECTANGLE:
					this.imageView.setImageResource(R.drawable.no_image);
					break;

				case ImageLoader.FORMAT_LANDSCAPE:
					this.imageView.setImageResource(R.drawable.no_image_landscape);
					break;

				case ImageLoader.FORMAT_SMALL:
					this.imageView.setImageResource(R.drawable.no_image_small);
					break;

				default:
					break;

				}

			}

		}

	}

	private void writeFile(Bitmap bmp, File f, String ext) {

		FileOutputStream out = null;
		Bitmap.CompressFormat compressFormat;

		// Any extension other than "png" is written as JPEG.
		if (ext.equals("png")) {

			compressFormat = Bitmap.CompressFormat.PNG;

		} else {

			compressFormat = Bitmap.CompressFormat.JPEG;

		}

		try {

			out = new FileOutputStream(f);
			// Quality 80 applies to JPEG only; PNG compression is lossless and ignores it.
			bmp.compress(compressFormat, 80, out);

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
	
	public static String getRealPathFromURI(Uri contentUri, Activity act) {
		
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifecycle to the activity.
		Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		// Reads the first row only.
		cursor.moveToFirst();
		return cursor.getString(column_index);
		
		}

}
