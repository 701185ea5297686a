/*
 * Backs Volley's ImageLoader.ImageCache with an LruCache keyed by the cache key string. Its sizeOf
 * makes the maximum size a byte budget rather than an entry count.
 */
package com.torderio.android.core.volley.toolbox;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for ImageLoader, bounded by the total size of its bitmaps in bytes.
 */
public final class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public LruBitmapCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected final int sizeOf(String url, Bitmap bitmap) {
		// A 100 x 50 ARGB_8888 bitmap has 400 row bytes, so it counts 20000 bytes toward the
		// limit.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public final Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public final void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

}
