package com.renbevan.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class JsonCache {

	private File cacheDir;
	private long maximumAge;

	/**
	 * Files go in a "json" folder under the external cache when storage is mounted, and otherwise
	 * directly in the internal cache dir.
	 */
	public JsonCache(Context context, long maximumAge) {

		String state = Environment.getExternalStorageState();

		this.maximumAge = maximumAge;

		if (state.equals(Environment.MEDIA_MOUNTED)) {

			File sdDir = context.getExternalCacheDir(); 
			cacheDir = new File(sdDir, "json");

		} else {

			cacheDir = context.getCacheDir();

		}

		if (!cacheDir.exists()) {

			cacheDir.mkdirs();

		}

	}

	public String loadFile(String url) {

		Date d = new Date();

		// Uses the same naming as ImageLoader but with no extension.
		String filename = String.valueOf(url.replace(" ", "%20").hashCode()).replace("-", "");
		File f = new File(cacheDir, filename);

		String s = "";

		// A file older than maximumAge milliseconds is fetched again; a maximumAge of 0 or less
		// means a cached file never expires.
		if (f.exists()) {

			// Too old?
			if (maximumAge > 0 && ((d.getTime() - f.lastModified()) > maximumAge)) {

				s = downloadFile(url, f);

			} else {

				s = readFile(f);

			}

		} else {
			
			s = downloadFile(url, f);

		}

		return s;

	}

	private String readFile(File file) {

		Logger.log("Reading file from SD");

		String text = "";

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			StringBuilder fileContents = new StringBuilder();  

			String line = "";

			while ((line = br.readLine()) != null) {  

				// readLine strips line endings, and each line gets '\n' back, so the text always
				// ends with a newline.
				fileContents.append(line).append('\n');

			}  

			text = fileContents.toString();  

		} catch(IOException e){

			Logger.log(e.getMessage());

		} 

		return text;

	}

	@SuppressWarnings("deprecation")
	private String downloadFile(String url, File file) {

		Logger.log("Downloading file from web");

		String result = "";
		InputStream in = null;
		HttpEntity entity;
		HttpResponse response = null;
		HttpClient httpclient = new DefaultHttpClient();

		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);

		try {

			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Content-Type", "application/json; charset=utf-8");
			response = httpclient.execute(httpget);

		} catch (Exception e) { 

			Logger.log(e.toString());

		}

		if (response != null){ 

			try { 

				entity = response.getEntity();
				in = entity.getContent(); 
				result = RestClient.convertStreamToString(in);

			} catch (IllegalStateException e) { 

				Logger.log(e.toString());

			} catch (IOException e) {

				Logger.log(e.toString());

			}

		}

		// Failures leave result empty, so nothing is cached and the next call tries the network
		// again. Callers receive "" on failure.
		if (!result.equals("")) {

			writeFile(file, result);

		}

		return result;

	}

	private void writeFile(File file, String string) {

		try (FileOutputStream fOut = new FileOutputStream(file)) {

			file.createNewFile();

			// Uses the platform's default charset.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

			myOutWriter.append(string);

			myOutWriter.close();
			fOut.close();

		} catch (IOException e) {

			Logger.log(e.getMessage());

		}

	}

}
