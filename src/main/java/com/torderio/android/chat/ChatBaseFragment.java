/*
 * Base fragment for the chat screens that builds shared views in code. onCreate fills the
 * protected fields, and subclasses then call createSearchHeader for a rounded search bar and
 * showEmptyMessage for a centered placeholder in a ListView's parent. Both helpers read context,
 * and the header also reads daoManager and languageCode, so they may only run after onCreate. The
 * search field the header builds is kept in searchBox.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;

public class ChatBaseFragment extends Fragment {

	protected String languageCode;

	protected ApiClient apiClient;
	protected DaoManager daoManager;
	protected String query;
	protected Context context;
	protected EditText searchBox;

	/**
	 * Final, so subclasses cannot replace this setup. getActivity() serves as the context, and the
	 * Fragment lifecycle attaches the activity before onCreate runs.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		query = "";
		apiClient = ApiClient.getInstance().init(context);
		daoManager = DaoManager.getInstance(context);
		languageCode = AppSettings.getInstance().init(context).getLanguageCode();
	}

	protected final View createSearchHeader() {

		// Icon size, field height and corner radius all derive from this 24dp value, so the bar's
		// rounded ends match the icon height.
		final int imageHeight = DeviceUtils.dpToPx(context, 24);
		final int padding = DeviceUtils.dpToPx(context, 8);

		final LinearLayout searchBar = new LinearLayout(context);
		searchBar.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		final LinearLayout searchLayout = new LinearLayout(context);

		final int borderWidth = DeviceUtils.dpToPx(context, 1);
		final int radius = imageHeight;
		// Border drawable
		RoundRectShape borderShape = new RoundRectShape(new float[] {radius,radius,radius,radius,
				radius,radius,radius,radius},
				null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(borderShape);
		shapeDrawable.getPaint().setColor(Color.parseColor("#e8eaf1"));
		// The border layer's padding matters: LayerDrawable insets each later layer by the padding
		// of the layers before it, so the white fill is drawn borderWidth smaller on every side
		// and a 1dp ring of the border color stays visible around it.
		shapeDrawable.setPadding(borderWidth, borderWidth, borderWidth,
				borderWidth);
		// Background drawable
		RoundRectShape fillShape = new RoundRectShape(new float[] {
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2 }, null, null);
		// The fill's corner radius is reduced by twice the border width. At density 2, for
		// example, radius is 48px, borderWidth is 2px and the fill corners are 44px.
		ShapeDrawable shapeBackground = new ShapeDrawable(fillShape);
		shapeBackground.getPaint().setColor(Color.WHITE);

		Drawable bg = new LayerDrawable(new Drawable[] { shapeDrawable,
				shapeBackground });
		ViewUtils.applyBackground(searchLayout, bg);

		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		searchLayout.setGravity(Gravity.CENTER);
		// Vertical padding is half the horizontal: at density 2, 16px at the sides and 8px at the
		// top and bottom.
		searchLayout.setPadding(padding, padding / 2, padding, padding / 2);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(padding, padding, padding, padding);
		searchLayout.setLayoutParams(layoutParams);

		ImageView searchIcon = new ImageView(context);
		ViewUtils.loadImage(searchIcon, daoManager, "head_chat.png");
		ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(imageHeight, imageHeight);
		searchIcon.setLayoutParams(imageParams);

		// Stored in the protected field rather than a local, so subclasses can reach it after the
		// header is built.
		searchBox = new EditText(context);
		searchBox.setHint(daoManager.getStringByKey("search", languageCode));
		searchBox.setTextSize(13);
		searchBox.setTextColor(Color.parseColor("#292f33"));
		searchBox.setHintTextColor(Color.parseColor("#8e8e93"));
		// Single-line mode goes with the search IME action below, so the keyboard's action key
		// submits a search instead of inserting a newline.
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setPadding(padding, 0, 0, 0);
		ViewUtils.applyBackground(searchBox, null);
		ViewGroup.LayoutParams searchParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
		searchBox.setLayoutParams(searchParams);

		searchLayout.addView(searchIcon);
		searchLayout.addView(searchBox);

		searchBar.addView(searchLayout);

		return searchBar;
	}

	/**
	 * Builds the same two-layer border-and-fill drawable as createSearchHeader for any radius. It
	 * stacks a border-colored rounded rectangle padded by 1dp and a white one whose radius is two
	 * border widths smaller, inset inside it.
	 */
	private Drawable createRoundedBackground(final int radius) {
		final int borderWidth = DeviceUtils.dpToPx(context, 1);
		final RoundRectShape borderShape = new RoundRectShape(new float[] { radius,
				radius, radius, radius, radius, radius, radius, radius },
				null, null);
		final ShapeDrawable shapeDrawable = new ShapeDrawable(borderShape);
		shapeDrawable.getPaint().setColor(Color.parseColor("#e8eaf1"));
		shapeDrawable.setPadding(borderWidth, borderWidth, borderWidth,
				borderWidth);

		// Background drawable
		final RoundRectShape fillShape = new RoundRectShape(new float[] {
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2,
				radius - borderWidth * 2, radius - borderWidth * 2 }, null,
				null);
		final ShapeDrawable shapeBackground = new ShapeDrawable(fillShape);
		shapeBackground.getPaint().setColor(Color.WHITE);

		return new LayerDrawable(new Drawable[] { shapeDrawable,
				shapeBackground });
	}

	protected final void showEmptyMessage(final ListView listView,
			final String emptyMessage) {

		TextView emptyView = new TextView(context);
		emptyView.setText(emptyMessage);
		emptyView.setTextColor(Color.parseColor("#8e8e93"));
		emptyView.setGravity(Gravity.CENTER);
		// Any earlier empty view is first taken out of the list's parent, so repeated calls
		// replace the placeholder instead of stacking views. The list must already have a
		// ViewGroup parent.
		if (listView.getEmptyView() != null)
			((ViewGroup) listView.getParent()).removeView(listView
					.getEmptyView());
		((ViewGroup) listView.getParent()).addView(emptyView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		// Once registered, the ListView shows this view and hides itself whenever its adapter
		// reports no items.
		listView.setEmptyView(emptyView);
	}
}
