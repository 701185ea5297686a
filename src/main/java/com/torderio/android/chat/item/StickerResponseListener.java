package com.torderio.android.chat.item;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.Image;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This handles a sticker response. Every returned entry is stored with emojiId as the name and url
 * as the value, replacing any existing entry, and then the requested sticker is loaded.
 */
final class StickerResponseListener implements Response.Listener {
	private final StickerAdapter.ViewHolder holder;
	private final String stickerId;
	final StickerAdapter adapter;

	StickerResponseListener(StickerAdapter stickerAdapter, String stickerId, StickerAdapter.ViewHolder holder) {
		this.adapter = stickerAdapter;
		this.stickerId = stickerId;
		this.holder = holder;
	}

	@Override
	public void onResponse(Object object) {
		// The cast matches the Listener<JSONObject> the adapter passes.
		JSONObject json = (JSONObject) object;
		try {
			JSONArray emojis = json.getJSONObject("data").getJSONArray("emojis");
			int length = emojis.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = emojis.getJSONObject(i);
				Image image = new Image();
				image.setName(jsonObject.getString("emojiId"));
				image.setValue(jsonObject.getString("url"));

				adapter.daoManager.getImageDao().insertOrReplace(image);
			}
			// If the response lacked the requested id, the lookup yields "".
			Picasso.with(adapter.context).load(adapter.getImageSource(stickerId)).into(holder.stickerImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseEmojiResponse(JSONObject object) {
		try {
			JSONArray emojis = object.getJSONObject("data").getJSONArray("emojis");
			int length = emojis.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = emojis.getJSONObject(i);
				Image image = new Image();
				image.setName(jsonObject.getString("emojiId"));
				image.setValue(jsonObject.getString("url"));

				adapter.daoManager.getImageDao().insertOrReplace(image);
			}

			Picasso.with(adapter.context).load(adapter.getImageSource(stickerId)).into(holder.stickerImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
