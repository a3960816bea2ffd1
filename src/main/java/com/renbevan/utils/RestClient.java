/*
 * Decodes a byte stream as UTF-8 into one String, copying whatever each read returns into a
 * builder.
 */
package com.renbevan.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class RestClient {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n;

		try {
			while ((n = reader.read(buffer)) != -1) {
				// Appends only the n chars just read, not the whole buffer.
				sb.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}

		return sb.toString();

	}

}
