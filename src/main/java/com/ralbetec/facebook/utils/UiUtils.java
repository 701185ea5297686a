/*
 * Small Android helpers that convert dp to pixels by screen density and decode Base64 image text
 * into a Bitmap.
 */
package com.ralbetec.facebook.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public final class UiUtils {

	/**
	 * Converts density-independent pixels to whole pixels for the context's screen density.
	 */
	public static int dpToPx(Context context, int dp) {
		// This rounds to the nearest pixel, so 3 dp at density 1.5 is 4.5 and becomes 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Decodes an image file (such as a PNG) given as Base64 text into a Bitmap.
	 */
	public static Bitmap decodeBase64Image(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		// This gives null if the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
