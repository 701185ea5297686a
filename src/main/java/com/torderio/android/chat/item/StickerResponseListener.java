/*
 * Volley success callback for one sticker request. It reads the emoji list from the JSON reply and
 * stores each emoji id and URL as an Image through the item's DAO. Only after that does it have
 * Picasso load the requested sticker's source into the holder's image view.
 */
package com.torderio.android.chat.item;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.Image;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StickerResponseListener implements Response.Listener {
	private final StickerItem.ViewHolder holder;
	private final String stickerId;
	final StickerItem item;

	StickerResponseListener(StickerItem stickerItem, String stickerId, StickerItem.ViewHolder holder) {
		this.item = stickerItem;
		this.stickerId = stickerId;
		this.holder = holder;
	}

	@Override
	public void onResponse(Object object) {
		// The cast matches the Listener<JSONObject> the item passes.
		JSONObject json = (JSONObject) object;
		try {
			// The reply must have the shape data.emojis[]. A missing key or wrong type throws
			// JSONException, which skips the remaining inserts and the Picasso load.
			JSONArray emojis = json.getJSONObject("data").getJSONArray("emojis");
			int length = emojis.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = emojis.getJSONObject(i);
				Image image = new Image();
				image.setName(jsonObject.getString("emojiId"));
				image.setValue(jsonObject.getString("url"));

				item.daoManager.getImageDao().insertOrReplace(image);
			}
			// This load also runs when the emojis array is empty, since the loop simply does
			// nothing.
			Picasso.with(item.context).load(item.getImageSource(stickerId)).into(holder.stickerImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does the same parsing, storing and image loading as onResponse, but takes the JSONObject
	 * directly.
	 */
	private void parseEmojiResponse(JSONObject object) {
		try {
			JSONArray emojis = object.getJSONObject("data").getJSONArray("emojis");
			int length = emojis.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = emojis.getJSONObject(i);
				Image image = new Image();
				image.setName(jsonObject.getString("emojiId"));
				image.setValue(jsonObject.getString("url"));

				item.daoManager.getImageDao().insertOrReplace(image);
			}

			Picasso.with(item.context).load(item.getImageSource(stickerId)).into(holder.stickerImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
