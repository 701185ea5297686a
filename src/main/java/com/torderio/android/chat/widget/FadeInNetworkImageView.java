/*
 * A Volley NetworkImageView that fades in each bitmap passed to setImageBitmap, starting from
 * transparent and taking 250 ms.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {
	private static final int fadeDurationMs = 250;
	
	/**
	 * Private, so instances can only come from the constructors that take an AttributeSet, as in
	 * layout inflation.
	 */
	private FadeInNetworkImageView(Context context) {
		super(context);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Layer 0 is transparent and layer 1 holds the bitmap; startTransition fades from the
		// first layer to the second.
		TransitionDrawable tDrawable = new TransitionDrawable(
				new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(getContext().getResources(), bitmap) });

		this.setImageDrawable(tDrawable);
		tDrawable.startTransition(fadeDurationMs);
	}

}
