/*
 * Volley error callback for a sticker request; it only prints the failure's stack trace and leaves
 * the sticker view as it was.
 */
package com.torderio.android.chat.item;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class StickerErrorListener implements Response.ErrorListener {
	final StickerItem item;

	StickerErrorListener(StickerItem stickerItem) {
		this.item = stickerItem;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
	}
}
