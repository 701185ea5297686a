package com.torderio.android.core.volley.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that fetches mUrl through ImageLoader and draws the bitmap clipped to a rounded
 * rectangle that has the same radius on every corner.
 */
public final class RoundedNetworkImageView extends ImageView {
	/** The URL of the network image to load */
	protected String mUrl;

	/**
	 * Bitmap to be used as a placeholder until the network image is loaded.
	 */
	protected Bitmap defaultBitmap;

	private float mCornerRadius = 0;

	/**
	 * Bitmap to be used if the network response fails.
	 */
	protected Bitmap errorBitmap;

	/** Local copy of the ImageLoader. */
	protected ImageLoader imageLoader;

	/** Current ImageContainer. (either in-flight or finished) */
	protected ImageLoader.ImageContainer imageContainer;

	private Bitmap mBitmap;

	private BitmapShader mBitmapShader;

	private RoundRectShape mRoundRectShape;

	private final Paint mPaint = new Paint();

	public RoundedNetworkImageView(Context context, float cornerRadius) {
		super(context, null, 0);

		mCornerRadius = cornerRadius;
		// RoundRectShape takes eight values, an x and a y radius for each of the four corners. All
		// eight are mCornerRadius. The null inset and inner radii give a filled shape with no
		// hole.
		mRoundRectShape = new RoundRectShape(new float[] { mCornerRadius,
				mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
				mCornerRadius, mCornerRadius, mCornerRadius }, null, null);
	}

	/**
	 * For layouts: the corners are square until setCornerRadius is called.
	 */
	public RoundedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateShape();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected final void onDraw(Canvas canvas) {
		// The shader is rebuilt only when a drawable is set. With no drawable, the shader from the
		// last draw is reused. Before any bitmap has been shown, the paint has no shader.
		if (getDrawable() != null) {
			mBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			// CLAMP repeats the edge pixels wherever the view is larger than the bitmap. The shape
			// is sized to the view, not to the bitmap.
			mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}
		mPaint.setAntiAlias(true);
		mPaint.setShader(mBitmapShader);
		mRoundRectShape.resize(getWidth(), getHeight());
		mRoundRectShape.draw(canvas, mPaint);

	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		// The width is always forced to twice the measured height. For example, a height of 40px
		// gives a width of 80px.
		setMeasuredDimension(height * 2, height);
	}

	/**
	 * Sets URL of the image that should be loaded into this view. Note that
	 * calling this will immediately either set the cached image (if available)
	 * or the default bitmap on the view.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 */
	public void loadImage(String url, ImageLoader imageLoader) {
		mUrl = url;
		this.imageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadIfVisible(false);
	}

	private void applyBitmap(Bitmap bitmap) {
		this.setImageBitmap(bitmap);
	}

	public void setDefaultBitmap(Bitmap bitmap) {
		this.defaultBitmap = bitmap;
	}

	public void setErrorBitmap(Bitmap bitmap) {
		this.errorBitmap = bitmap;
	}

	private void loadIfVisible(final boolean immediate) {
		int width = getWidth();
		int height = getHeight();

		// nothing to do until the view has a size, unless it wraps its content
		boolean isMatchingWidthAndHeight = (
				getLayoutParams() != null &&
				getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT &&
				getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// A size of 0x0 without wrap_content on both axes means layout has not happened yet.
		// onLayout calls this again once it has.
		if (width == 0 && height == 0 && !isMatchingWidthAndHeight) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old
		// requests and clear the currently loaded image.
		if (TextUtils.isEmpty(mUrl)) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			showDefaultImage();
			return;
		}

		// if there was an old request in this view, check if it needs to be
		// canceled.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			// A request for the same URL is already in flight or finished, so it is kept rather
			// than restarted.
			if (imageContainer.getRequestUrl().equals(mUrl)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's fetching
				// a different URL.
				imageContainer.cancelRequest();
				showDefaultImage();
			}
		}

		// the pre-existing content of this view didn't match the current URL.
		// Load the new image
		// from the network.
		imageContainer = imageLoader.get(mUrl,
				new ImageLoader.ImageListener() {
					@Override
					public final void onErrorResponse(VolleyError error) {
						if (errorBitmap != null) {
							setImageBitmap(errorBitmap);
						}
					}

					@Override
					public final void onResponse(
							final ImageLoader.ImageContainer response, boolean isImmediate) {
						// An immediate response delivered during a layout pass is
						// applied later by posting back to the main thread.
						if (isImmediate && immediate) {
							// immediate is true only when called from onLayout. A cached hit
							// delivered during that pass is posted, so setImageBitmap does not run
							// inside layout. The reposted call passes false so that it is applied,
							// not posted again.
							post(new Runnable() {
								@Override
								public void run() {
									onResponse(response, false);
								}
							});
							return;
						}
						// A null bitmap means the image is still loading, so the default image
						// stays in place until the real one arrives.
						if (response.getBitmap() != null) {
							setImageBitmap(response.getBitmap());
						} else if (defaultBitmap != null) {
							showDefaultImage();
						}
					}
				});
	}

	/**
	 * Displays the default image if it was set.
	 */
	protected final void showDefaultImage() {
		// Set default image or null if it's not set
		if (defaultBitmap != null) {
			setImageBitmap(defaultBitmap);
		} else {
			setImageBitmap(null);
		}
	}

	/**
	 * If the view was resized, we need to possibly fetch a new image than the
	 * one currently loaded.
	 */
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadIfVisible(true);
	}

	/** Handles cleaning up the previous {@link ImageLoader.ImageContainer} on detach. */
	@Override
	protected final void onDetachedFromWindow() {
		if (imageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			imageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if
			// necessary.
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		// onDraw reads the current drawable, so any state change forces a redraw.
		invalidate();
	}

	private void updateShape() {
		// The array is filled from the current mCornerRadius value. A later change to the field
		// does not reach an existing shape until this runs again.
		mRoundRectShape = new RoundRectShape(new float[] { mCornerRadius,
				mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
				mCornerRadius, mCornerRadius, mCornerRadius }, null, null);
	}

	/**
	 * @return the cornerRadius
	 */
	public float getCornerRadius() {
		return mCornerRadius;
	}

	/**
	 * @param cornerRadius the cornerRadius to set
	 */
	public void setCornerRadius(float cornerRadius) {
		mCornerRadius = cornerRadius;
		updateShape();
		invalidate();
	}

}
