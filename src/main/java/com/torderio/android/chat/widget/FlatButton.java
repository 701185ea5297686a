/*
 * A Button whose constructors install a StateListDrawable background with a pressed state and a
 * default state, and record the starting text. The drawables are found by name with getIdentifier
 * in the app's package. setBackgroundCompat swaps the background on any API level while keeping
 * the padding the button already had.
 */
package com.torderio.android.chat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.torderio.android.core.util.AppUtils;

/**
 * The background is built from drawables looked up by name at runtime. com_torderio_btn_white is
 * used when pressed and com_torderio_btn_blue otherwise.
 */
public class FlatButton extends Button {

	/**
	 * Set to AppUtils.dpToPx(context, 4); read only by getCornerRadius.
	 */
	private float cornerRadius;
	private Context context;
	/**
	 * Captured after the super constructor has applied the layout attributes, so it holds the XML
	 * text, if any, flattened to a String; later setText calls leave it unchanged.
	 */
	private CharSequence originalText;
	private StateListDrawable stateDrawable;

	public FlatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBackground(context);
	}

	public FlatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBackground(context);
	}

	public FlatButton(Context context) {
		super(context);
		initBackground(context);
	}

	private void initBackground(Context context) {
		this.context = context;
		stateDrawable = new StateListDrawable();
		cornerRadius = AppUtils.dpToPx(context, 4);

		// Order matters: a StateListDrawable uses the first state set that matches, and the empty
		// set matches every state, so the pressed entry must be added before it. getIdentifier
		// returns 0 for a missing name, and getDrawable(0) then throws
		// Resources.NotFoundException.
		stateDrawable.addState(new int[] { android.R.attr.state_pressed },
				this.context.getResources().getDrawable(
						this.context.getResources().getIdentifier("com_torderio_btn_white",
								"drawable", this.context.getPackageName())));

		stateDrawable.addState(new int[] {},
				this.context.getResources().getDrawable(
						this.context.getResources().getIdentifier("com_torderio_btn_blue",
								"drawable", this.context.getPackageName())));

		originalText = this.getText().toString();
		setBackgroundCompat(stateDrawable);
	}

	private void refreshDrawables(Context context) {
		cornerRadius = AppUtils.dpToPx(context, 4);

		stateDrawable.addState(new int[] { android.R.attr.state_pressed },
				this.context.getResources().getDrawable(
						this.context.getResources().getIdentifier("com_torderio_btn_white",
								"drawable", this.context.getPackageName())));

		stateDrawable.addState(new int[] {},
				this.context.getResources().getDrawable(
						this.context.getResources().getIdentifier("com_torderio_btn_blue",
								"drawable", this.context.getPackageName())));
	}

	private Drawable getBlueDrawable() {
		return this.context.getResources().getDrawable(
				this.context.getResources().getIdentifier("com_torderio_btn_blue", "drawable",
						this.context.getPackageName()));
	}

	private Drawable getWhiteDrawable() {
		return this.context.getResources().getDrawable(
				this.context.getResources().getIdentifier("com_torderio_btn_white", "drawable",
						this.context.getPackageName()));
	}

	private Drawable loadDrawable(int resources) {
		return this.getResources().getDrawable(resources);
	}

	private float loadDimension(int resources) {
		return this.getResources().getDimension(resources);
	}

	private int loadColor(int resources) {
		return this.getResources().getColor(resources);
	}

	/**
	 * The caller owns the returned TypedArray and must recycle it.
	 */
	private static TypedArray obtainAttributes(Context context, AttributeSet attrs,
			int[] styles) {
		return context.obtainStyledAttributes(attrs, styles, 0, 0);
	}

	private float getCornerRadius() {
		return this.cornerRadius;
	}

	public final StateListDrawable getStateDrawable() {
		return stateDrawable;
	}

	public final CharSequence getOriginalText() {
		return originalText;
	}

	@SuppressLint("NewApi")
	public final void setBackgroundCompat(Drawable d) {
		// Setting a background can replace the view's padding with the drawable's own padding, so
		// the four values are read first and put back afterwards.
		int pL = this.getPaddingLeft();
		int pT = this.getPaddingTop();
		int pR = this.getPaddingRight();
		int pB = this.getPaddingBottom();

		// setBackground exists from API 16 on; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			this.setBackground(d);
		}
		else {
			this.setBackgroundDrawable(d);
		}

		this.setPadding(pL, pT, pR, pB);
	}

}
