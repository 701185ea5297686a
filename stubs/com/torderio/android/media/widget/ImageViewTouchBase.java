// Stand-in for the zoomable image view library's ImageViewTouchBase, which no registry serves as
// a jar: an ImageView that shows its image through a matrix, a base fit times a zoom and pan.
package com.torderio.android.media.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	/** How the image is placed before any zoom. */
	public enum DisplayType {
		/** scaled up or down to fit the view, centred */
		FIT_TO_SCREEN
	}

	/**
	 * This is a fixed cap in this stub, whereas the library's view works its maximum zoom out from
	 * the image and view sizes.
	 */
	static final float MAX_ZOOM = 4f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
		resetDisplay();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetDisplay();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			resetDisplay();
		}
	}

	/** Fits the image to the view again and drops any zoom and pan. */
	private void resetDisplay() {
		Drawable drawable = getDrawable();
		baseMatrix.reset();
		zoomMatrix.reset();
		if (drawable != null && displayType == DisplayType.FIT_TO_SCREEN && getWidth() > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(
					new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/** The zoom over the fitted image; 1 when not zoomed. */
	float getScale() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Multiplies the zoom by factor around the given view point, kept within 1 and MAX_ZOOM. */
	void zoomBy(float factor, float centerX, float centerY) {
		float scale = Math.max(1f, Math.min(MAX_ZOOM, getScale() * factor));
		factor = scale / getScale();
		zoomMatrix.postScale(factor, factor, centerX, centerY);
		applyMatrix();
	}

	/** Moves the zoomed image by the given distance, as far as its edges allow. */
	void panBy(float dx, float dy) {
		zoomMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * Shows base times zoom, shifted so that an image larger than the view leaves no gap at an
	 * edge and a smaller one stays centred.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			displayMatrix.set(baseMatrix);
			displayMatrix.postConcat(zoomMatrix);
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			displayMatrix.mapRect(rect);
			zoomMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
					shift(rect.top, rect.bottom, getHeight()));
		}
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		setImageMatrix(displayMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0f;
	}
}
