/*
 * A TypefaceSpan that draws and measures its text with a given Typeface object instead of a family
 * name, faking any bold or italic that the paint's previous typeface had.
 */
package com.torderio.android.chat.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypeFaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public CustomTypeFaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds, this.typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, this.typeface);
	}

	private static void applyTypeface(Paint paint, Typeface tf) {
		int oldStyle;

		Typeface old = paint.getTypeface();
		if (old == null) {
			oldStyle = 0;
		}
		else {
			oldStyle = old.getStyle();
		} 
		// simulate the styles the previous typeface had but the new one lacks
		int fake = oldStyle & ~tf.getStyle();
		// Example: an old style of BOLD_ITALIC (3) with a plain new typeface (0) gives fake 3, so
		// both fake bold and a -0.25 skew are set; a bold new typeface gives fake 2, so only the
		// skew is set.
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		} 

		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		} 
		paint.setTypeface(tf);
	}

}
