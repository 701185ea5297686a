package com.torderio.android.chat.item;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class StickerErrorListener implements Response.ErrorListener {
	final StickerAdapter adapter;

	StickerErrorListener(StickerAdapter stickerAdapter) {
		this.adapter = stickerAdapter;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
	}
}
