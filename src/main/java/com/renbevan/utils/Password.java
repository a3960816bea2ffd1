package com.renbevan.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Password {

	/**
	 * The form a password travels and is stored in: the lower-case hex SHA-1 of its UTF-8 bytes.
	 */
	public static String encrypt(String password) {

		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(password.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

	}

}
