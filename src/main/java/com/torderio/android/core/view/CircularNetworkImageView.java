/*
 * Holds at most one ImageLoader request at a time, in imageContainer. The request is started by
 * setImageUrl and checked again on every onLayout, and loadImageIfNecessary decides whether to
 * keep it, cancel it or replace it. The listener sets the bitmap when a response arrives, and a
 * cache hit that arrives during layout is deferred with post. Detaching cancels the request and
 * clears the image, so the next layout starts again from nothing. Each draw rebuilds the circle
 * path from the current size and padding before the superclass draws inside that clip.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that fetches its URL through ImageLoader and draws its content clipped to the largest
 * circle that fits inside the padding. The default bitmap shows while the URL is empty or still
 * loading, the error bitmap when the request fails.
 */
public class CircularNetworkImageView extends ImageView {
	/**
	 * Reused across draws and reset in every onDraw, so a change of size or padding is picked up
	 * on the next frame.
	 */
	private final Path circle = new Path();

	private String url;

	private ImageLoader imageLoader;

	/** Current ImageContainer (either in-flight or finished). */
	private ImageLoader.ImageContainer imageContainer;

	private Bitmap defaultBitmap;

	private Bitmap errorBitmap;

	public CircularNetworkImageView(Context context) {
		super(context);
	}

	/**
	 * Sets the URL to load through imageLoader. A cached image, or else the default bitmap, is
	 * shown at once.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.url = url;
		this.imageLoader = imageLoader;
		loadImageIfNecessary(false);
	}

	/**
	 * Has the same effect as setImageUrl.
	 */
	public void loadImage(String url, ImageLoader imageLoader) {
		setImageUrl(url, imageLoader);
	}

	/**
	 * Only takes effect on the next load or empty-URL case. The bitmap already on screen is not
	 * replaced here.
	 */
	public void setDefaultImageBitmap(Bitmap bitmap) {
		defaultBitmap = bitmap;
	}

	public void setDefaultBitmap(Bitmap bitmap) {
		setDefaultImageBitmap(bitmap);
	}

	public void setDefaultImage(Bitmap bitmap) {
		setDefaultImageBitmap(bitmap);
	}

	public void setLoadingBitmap(Bitmap bitmap) {
		setDefaultImageBitmap(bitmap);
	}

	/**
	 * Read only when a request fails. With null, a failure leaves whatever image is already
	 * showing.
	 */
	public void setErrorImageBitmap(Bitmap bitmap) {
		errorBitmap = bitmap;
	}

	public void setErrorBitmap(Bitmap bitmap) {
		setErrorImageBitmap(bitmap);
	}

	public void setErrorImage(Bitmap bitmap) {
		setErrorImageBitmap(bitmap);
	}

	private void loadImageIfNecessary(final boolean isInLayoutPass) {
		// onLayout runs before any URL has been set.
		if (imageLoader == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			cancelRequest();
			setImageBitmap(defaultBitmap);
			return;
		}
		if (imageContainer != null) {
			// A request for the same URL is kept rather than restarted.
			if (url.equals(imageContainer.getRequestUrl())) {
				return;
			}
			cancelRequest();
		}
		// The container is stored so that the next call can compare its URL against the new one
		// and cancel it if they differ.
		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorBitmap != null) {
					setImageBitmap(errorBitmap);
				}
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				// A cached hit delivered inside a layout pass is applied after it.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				// A null bitmap means the image is still loading.
				setImageBitmap(response.getBitmap() != null ? response.getBitmap() : defaultBitmap);
			}
		});
	}

	/**
	 * The field is cleared after cancelling, so the next loadImageIfNecessary starts a fresh
	 * request instead of matching the cancelled request's URL.
	 */
	private void cancelRequest() {
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Every layout retries the load. This does nothing once a request for the same URL is
		// already held.
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The image is cleared with its request, so the next layout loads it again.
		if (imageContainer != null) {
			cancelRequest();
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 100 x 80 view with 10 px padding on every side gives an 80 x 60 content box, so the
		// circle is centred at (50, 40) with radius 30.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		circle.reset();
		circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);
		// save and restore bracket the clip, so it does not apply to anything drawn after this
		// view.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
	}
}
