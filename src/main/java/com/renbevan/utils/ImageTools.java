package com.renbevan.utils;

import android.content.Context;

public class ImageTools {

	/**
	 * Converts density independent pixels to whole screen pixels, rounded.
	 */
	public static int convertDpToPx(float dp, Context context) {

		return Math.round(dp * context.getResources().getDisplayMetrics().density);

	}

}
