/*
 * Builds the language settings dialog in code: a back icon, a thin divider, a label and a spinner
 * of languages. Once the activity exists, onActivityCreated fills the spinner from daoManager's
 * language list. It finds the entry whose code matches the language stored in userPrefs, records
 * that position in selectedIndex and selects it. Each later spinner selection is compared with
 * selectedIndex. A different position saves the new code, applies it as the locale and restarts
 * the host activity with its own intent, while the back icon only dismisses the dialog.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.home.adapters.LanguageAdapter;

import java.util.ArrayList;

public final class LanguageFragment extends TordeRioBaseDialog implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Position of the stored language in languages. It is set before setSelection so that the
	 * selection callback this triggers sees an equal position and does not restart the activity.
	 * It stays 0 when no code matches, which equals the spinner's initial position 0.
	 */
	private int selectedIndex;

	/**
	 * The adapter and onItemSelected both index this same list, so a spinner position maps
	 * directly to one Language entry.
	 */
	private ArrayList<Language> languages;

	private ImageView backButton;

	/**
	 * Created in createContentView and given its adapter in onActivityCreated, so the view must be
	 * built before the activity-created callback runs.
	 */
	private Spinner languageSpinner;

	public static LanguageFragment newInstance() {
		return new LanguageFragment();
	}

	@Override
	protected final View createContentView() {
		int heightBtn = DeviceUtils.dpToPx(context, 48);
		int topBottomHeight = DeviceUtils.dpToPx(context, 36);
		int padding = DeviceUtils.dpToPx(context, 8);

		RelativeLayout topLayout = new RelativeLayout(context);
		topLayout.setBackgroundColor(Color.parseColor("#f4f4f6"));
		topLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		backButton = new ImageView(context);
		// Ids are assigned because the sibling layout rules below (BELOW, ALIGN_BOTTOM) refer to
		// these views through getId().
		ViewUtils.assignId(backButton);
		ViewUtils.setImageAsset(backButton, daoManager, "btn_menu_back.png");
		RelativeLayout.LayoutParams backBtnParam = new RelativeLayout.LayoutParams(
				heightBtn, topBottomHeight);
		backBtnParam.setMargins(padding, padding, 0, 0);
		backButton.setLayoutParams(backBtnParam);
		backButton.setClickable(true);
		backButton.setOnClickListener(this);

		View divider = new View(context);
		ViewUtils.assignId(divider);
		divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
		RelativeLayout.LayoutParams dividerParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(
				context, 1));
		dividerParam.setMargins(0, padding, 0, 0);
		dividerParam.addRule(RelativeLayout.BELOW, backButton.getId());
		divider.setLayoutParams(dividerParam);

		TextView languageLabel = new TextView(context);
		ViewUtils.assignId(languageLabel);
		languageLabel.setText(daoManager.getStringByKey("language",
				userId));
		languageLabel.setTextColor(Color.parseColor("#292f33"));
		languageLabel.setTextSize(16);
		languageLabel.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams langParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, heightBtn);
		langParam.setMargins(padding, padding, 0, 0);
		langParam.addRule(RelativeLayout.BELOW, divider.getId());
		languageLabel.setLayoutParams(langParam);

		languageSpinner = new Spinner(context);
		ViewUtils.assignId(languageSpinner);
		languageSpinner.setMinimumWidth(DeviceUtils.dpToPx(context, 96));
		RelativeLayout.LayoutParams langSpinnerParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, heightBtn);
		langSpinnerParam.setMargins(0, padding, padding, 0);
		// Pinned to the right edge and bottom-aligned with the label, so the label and spinner
		// share one row under the divider.
		langSpinnerParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		langSpinnerParam.addRule(RelativeLayout.ALIGN_BOTTOM,
				languageLabel.getId());
		languageSpinner.setLayoutParams(langSpinnerParam);
		languageSpinner.setOnItemSelectedListener(this);

		topLayout.addView(backButton);
		topLayout.addView(divider);
		topLayout.addView(languageLabel);
		topLayout.addView(languageSpinner);

		return topLayout;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		clanManager.trackScreen("setting");
		String languageCode = userPrefs.getLanguage();
		languages = new ArrayList<Language>();
		languages.addAll(daoManager.getListLanguage());
		languageSpinner.setAdapter(new LanguageAdapter(context, languages));
		int langSize = languages.size();
		if (langSize > 0) {
			for (int i = 0; i < langSize; i++) {
				String code = languages.get(i).getCode();
				// The first entry whose code equals the stored code wins, and the locale is
				// applied only on a match. For example, a stored code found at index 2 gives
				// selectedIndex 2 and spinner position 2.
				if (languageCode.equals(code)) {
					selectedIndex = i;
					languageSpinner.setSelection(i);
					AppUtils.setLocale(languageCode, context);
					break;
				}
			}
		}
	}

	@Override
	public final void onClick(View v) {
		if (v.equals(backButton)) {
			dismiss();
		}
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Example: with selectedIndex 1, a pick at position 3 stores entry 3's code, applies it
		// and restarts the activity, while picking position 1 again does nothing.
		if (selectedIndex != position) {
			String code = languages.get(position).getCode();
			userPrefs.setLanguage(code);
			AppUtils.setLocale(code, context);
			// Starting the activity's own intent and then finishing the current instance rebuilds
			// the screen under the newly applied locale.
			startActivity(getActivity().getIntent());
			getActivity().finish();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
