package com.renbevan.utils;

public class Base64 {

	/**
	 * Encodes the bytes as one line of Base64 text.
	 */
	public static String encodeBytes(byte[] source) {

		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);

	}

}
