/*
 * Shows a list of emoji strings in an eight-column grid inside a dialog whose size depends on
 * screen orientation. The list comes from the "emojis" entry of the argument bundle, which
 * initViews reads along with the current orientation, and createContentView hands it to an
 * EmojiAdapter. The anchor view is held in a static field, so every instance returns the view from
 * the latest newInstance call.
 */
package com.torderio.android.chat.picker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torderio.android.chat.picker.adapter.EmojiAdapter;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;

public final class EmojiGridFragment extends BaseDialogFragment {

	private ArrayList<String> emojis;
	private static View anchorView;
	private int orientation;

	private static EmojiGridFragment newInstance(View view, Bundle arguments) {
		EmojiGridFragment fragment = new EmojiGridFragment();
		fragment.setArguments(arguments);
		anchorView = view;
		return fragment;
	}

	@Override
	protected void initViews() {
		emojis = getArguments().getStringArrayList("emojis");
		orientation = AppUtils.getOrientation(context);
	}

	@Override
	protected void setupListeners() {

	}

	@Override
	protected View getAnchorView() {
		return anchorView;
	}

	@Override
	protected int getDialogWidth() {
		// Landscape takes two thirds of the screen width, multiplying before dividing, so a width
		// of 1000 gives 2000 / 3 = 666. Any other orientation value gives the full width,
		// including 0 if initViews has not run.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 * AppUtils
				.getScreenWidth(context) / 3 : AppUtils.getScreenWidth(context);
	}

	@Override
	protected int getDialogHeight() {
		// Landscape uses half the screen height and other orientations use a third, so a height of
		// 1920 gives 960 or 640.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils
				.getScreenHeight(context) / 2 : AppUtils.getScreenHeight(context) / 3;
	}

	@Override
	protected View createContentView() {
		GridView grid = new GridView(context);
		grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		grid.setPadding(AppUtils.dpToPx(context, 8), 0, 0, 0);
		grid.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
		grid.setVerticalSpacing(AppUtils.dpToPx(context, 4));
		grid.setNumColumns(8);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new EmojiAdapter(context, emojis));
		return grid;
	}

	@Override
	protected String getBackgroundImageName() {
		return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
	}

	@Override
	protected int getContentPadding() {
		return AppUtils.dpToPx(context, 37);
	}

}
