/*
 * Decodes the stream once, in the constructor, into a single still bitmap that is set on the view.
 * Nothing else reads the stream later, and the view keeps no frame timing or playback state.
 */
package com.torderio.android.core.util.gif;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows a GIF read from a stream. Only its first frame is decoded, through BitmapFactory, so the
 * view shows the same on every host; a null stream shows nothing.
 */
public class GifView extends ImageView {

	public GifView(Context context, InputStream gif) {
		super(context);
		setImageBitmap(BitmapFactory.decodeStream(gif));
	}
}
