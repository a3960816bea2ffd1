package com.renbevan.utils;

import android.content.Context;
import android.widget.Toast;

import com.renbevan.rommealpin.R;

public class Logger {

	public final static String APPLICATION_TAG = "Ski App";

	public final static int CODE_NORMAL = 1;
	public final static int CODE_ERROR = 2;
	public final static int CODE_WARNING = 3;

	/**
	 * Discards every message.
	 */
	public static void log(String tolog) {

		// Logging is disabled in this build

	}

	/**
	 * CODE_WARNING and CODE_ERROR add a localized prefix followed by a blank line, and errors also
	 * get an extra trailing newline. Any other code gets no prefix.
	 */
	public static void toast(Context context, String message, int code) {

		String prefix = "";

		switch (code) {

		case (CODE_WARNING):
			prefix = (context.getString(R.string.toastprefix_warning) + "\n\n");
			break;

		case (CODE_ERROR):
			prefix = (context.getString(R.string.toastprefix_error) + "\n\n");
			message = message + "\n";
			break;

		case (CODE_NORMAL):
			prefix = "";
			break;

		}

		Toast.makeText(context, "\n" + prefix + message + "\n", Toast.LENGTH_LONG).show();

	}

}
