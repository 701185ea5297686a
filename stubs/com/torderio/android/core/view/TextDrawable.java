// Stand-in for the letter avatar library's TextDrawable, which no registry serves as a jar: a
// coloured square or circle with a letter drawn in its middle. TextDrawableBuilder and
// LetterDrawable are the same drawable under the other names the code uses.
package com.torderio.android.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	protected TextDrawable(Builder<?> builder) {
		super(builder.round ? new OvalShape() : new RectShape());
		getPaint().setColor(builder.color);
		setIntrinsicWidth(builder.width);
		setIntrinsicHeight(builder.height);
		text = builder.text;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The library's drawable defaults to a light sans-serif face and fakes bold on it, whereas
		// here the default face or its bold form is used.
		textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	public static Builder<? extends TextDrawable> builder() {
		return new Builder<TextDrawable>() {
			@Override
			protected TextDrawable create() {
				return new TextDrawable(this);
			}
		};
	}

	/** Draws the shape, then the text in white at half the shape's smaller side. */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds = getBounds();
		textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
		canvas.drawText(text, bounds.centerX(),
				bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}

	/**
	 * Collects the size, weight and shape, then makes the drawable. A size left unset (-1) makes
	 * the drawable fill the bounds it is given.
	 */
	public abstract static class Builder<D extends TextDrawable> {
		String text;
		int color;
		int width = -1;
		int height = -1;
		boolean bold;
		boolean round;

		public Builder<D> beginConfig() {
			return this;
		}

		public Builder<D> endConfig() {
			return this;
		}

		public Builder<D> width(int width) {
			this.width = width;
			return this;
		}

		public Builder<D> height(int height) {
			this.height = height;
			return this;
		}

		public Builder<D> bold() {
			bold = true;
			return this;
		}

		/** Makes the shape a circle. */
		public Builder<D> rounded() {
			round = true;
			return this;
		}

		/** A square, or a circle after rounded(), in color with text on it. */
		public D build(String text, int color) {
			this.text = text;
			this.color = color;
			return create();
		}

		/** A circle in color with text on it. */
		public D buildRound(String text, int color) {
			round = true;
			return build(text, color);
		}

		protected abstract D create();
	}
}
