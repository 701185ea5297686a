/*
 * Builds a login form in code as a dialog: two text fields beside a logo, with Cancel and Next
 * buttons splitting the bar at the bottom. Cancel, or releasing Back, dismisses this dialog and
 * shows a fresh LoginWithTordeRioFragment under the tag "LOGIN_WITH_TORDERIO", removing any
 * fragment already held under that tag. Next checks that both fields are non-empty. If they are,
 * it shows RegisterFragment with the typed values; if not, it shows a toast naming the first empty
 * field. onCreateView must run before onClick, because the click handler compares the clicked view
 * with the button and field references stored while the layout is built.
 */
package com.torderio.android.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;

/**
 * Show login form
 * 
 */
public final class LoginDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

	/**
	 * Size in scaled pixels shared by both fields and both buttons.
	 */
	private static final int TEXT_SIZE_SP = 14;

	/**
	 * Views are kept from onCreateView so onClick can read the typed text and tell the two buttons
	 * apart by reference.
	 */
	private EditText usernameField;
	private EditText passwordField;
	private Button cancelButton;
	private Button nextButton;

	/**
	 * Create new instance of this class
	 */
	public static LoginDialog newInstance() {
		return new LoginDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature must be requested before the dialog window receives its content, which
		// is why this is the first step of onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// rowHeight sets the height of each field, the logo's width and height, and the button bar
		// height; padding is the 8dp base from which the margins below are derived.
		int rowHeight = DeviceUtils.dpToPx(context, 48); // 48dp
		int padding = DeviceUtils.dpToPx(context, 8); // 8dp
		
		// root view
		RelativeLayout contentView = new RelativeLayout(context);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// parent view
		RelativeLayout parentView = new RelativeLayout(context);
		// Ids are assigned because RelativeLayout rules such as BELOW and LEFT_OF refer to sibling
		// views by id; divider2 is later placed below parentView through this id.
		ViewUtils.assignId(parentView);
		LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The side margins are twice the padding (16dp) and the top margin is one padding (8dp);
		// the bottom gets none, so the lower divider sits directly under the fields.
		parentParams.setMargins(padding * 2, padding, padding * 2, 0);
		parentView.setLayoutParams(parentParams);

		View divider1 = new View(context);
		ViewUtils.assignId(divider1);																			// add id for this view
		divider1.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams divider1Params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		// Two 48dp rows stack in parentView, so a 1dp line centred vertically falls between the
		// username and password fields.
		divider1Params.addRule(RelativeLayout.CENTER_VERTICAL);
		divider1.setLayoutParams(divider1Params);
		
		ImageView logoIcon = new ImageView(context);
		ViewUtils.assignId(logoIcon);
		ViewUtils.setImageFromAsset(logoIcon, daoManager, "circle_ralbetec.png");
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
		// The logo is pinned to the right edge, with 4dp (half the padding) toward the fields and
		// 8dp from the edge; both fields end at its left side through LEFT_OF.
		logoParams.setMargins(padding / 2, 0, padding, 0);
		logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logoIcon.setLayoutParams(logoParams);
		
		usernameField = new EditText(context);
		ViewUtils.assignId(usernameField);
		// Clearing the background leaves the dividers as the only separation between rows, and the
		// asset icon is drawn to the left of the text with padding as the gap.
		ViewUtils.setBackground(usernameField, null);
		ViewUtils.setLeftDrawableFromAsset(context, usernameField, daoManager, "ic_sdk_username.png");
		usernameField.setCompoundDrawablePadding(padding);
		usernameField.setHint(daoManager.getStringByKey("username", language));
		usernameField.setTextColor(Color.BLACK);
		usernameField.setHintTextColor(Color.parseColor("#8e8e93"));
		usernameField.setTextSize(TEXT_SIZE_SP);
		RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		usernameParams.addRule(RelativeLayout.LEFT_OF, logoIcon.getId());
		usernameField.setLayoutParams(usernameParams);

		passwordField = new EditText(context);
		ViewUtils.assignId(passwordField);
		ViewUtils.setBackground(passwordField, null);
		ViewUtils.setLeftDrawableFromAsset(context, passwordField, daoManager, "ic_sdk_password.png");
		passwordField.setCompoundDrawablePadding(padding);
		passwordField.setHint(daoManager.getStringByKey("password", language));
		passwordField.setTextColor(Color.BLACK);
		passwordField.setHintTextColor(Color.parseColor("#8e8e93"));
		passwordField.setTextSize(TEXT_SIZE_SP);
		// Combining the text class with the password variation makes the field mask the typed
		// characters.
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		passwordParams.addRule(RelativeLayout.LEFT_OF, logoIcon.getId());
		// BELOW stacks the password row under the username row, and the shared LEFT_OF rule gives
		// both rows the same width left of the logo.
		passwordParams.addRule(RelativeLayout.BELOW, usernameField.getId());
		passwordField.setLayoutParams(passwordParams);
		
		// add views to parent view
		parentView.addView(divider1);
		parentView.addView(logoIcon);
		parentView.addView(usernameField);
		parentView.addView(passwordField);

		// divider button
		View divider2View = new View(context);
		ViewUtils.assignId(divider2View);																		// add id for this view
		divider2View.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams divider2Params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		// This rule needs parentView's assigned id, and the bottom container is then placed below
		// this line, which gives the vertical chain of fields, line and buttons.
		divider2Params.addRule(RelativeLayout.BELOW, parentView.getId());
		divider2View.setLayoutParams(divider2Params);

		// bottom layout container
		LinearLayout bottomContainer = new LinearLayout(context);
		ViewUtils.assignId(bottomContainer);
		bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		bottomParams.addRule(RelativeLayout.BELOW, divider2View.getId());
		bottomContainer.setLayoutParams(bottomParams);

		// cancel button
		cancelButton = new Button(context);
		ViewUtils.setBackground(cancelButton, null);
		cancelButton.setText(daoManager.getStringByKey("cancel", language));
		cancelButton.setTextColor(Color.parseColor("#1D67F1"));
		cancelButton.setTextSize(TEXT_SIZE_SP);
		cancelButton.setGravity(Gravity.CENTER);
		// Zero width with weight 1 on both buttons splits the width left after the 1dp divider
		// equally between Cancel and Next.
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		cancelButton.setLayoutParams(cancelParams);
		// Both buttons share this fragment as their listener, and onClick tells them apart by
		// reference.
		cancelButton.setOnClickListener(this);
		
		View dividerView = new View(context);
		ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(
				DeviceUtils.dpToPx(context, 1), LayoutParams.MATCH_PARENT);
		dividerView.setLayoutParams(dividerParams);
		dividerView.setBackgroundColor(Color.parseColor("#8e8e93"));
		
		// next button
		nextButton = new Button(context);
		ViewUtils.setBackground(nextButton, null);
		nextButton.setText(daoManager.getStringByKey("next", language));
		nextButton.setTextColor(Color.parseColor("#1D67F1"));
		nextButton.setTextSize(TEXT_SIZE_SP);
		nextButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		nextButton.setLayoutParams(nextParams);
		nextButton.setOnClickListener(this);

		// add button to button layout
		bottomContainer.addView(cancelButton);
		bottomContainer.addView(dividerView);
		bottomContainer.addView(nextButton);
		
		// add to content view
		contentView.addView(parentView);
		contentView.addView(divider2View);
		contentView.addView(bottomContainer);
		
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because the listener is registered on the dialog, it is consulted before the focused
		// field handles a key.
		getDialog().setOnKeyListener(this);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the release of Back acts, while the press and every other key return false so
		// normal handling continues. One Back tap delivers ACTION_DOWN and then ACTION_UP, so the
		// dialog swap happens exactly once per tap.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
			dismiss();
			// show the login with TordeRio dialog again
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Back and Cancel run the same steps keyed on the "LOGIN_WITH_TORDERIO" tag; keep both
			// copies in step.
			Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (oldFragment != null) {
				ft.remove(oldFragment);
			}
			// The transaction is put on the back stack, so popping it undoes the removal and the
			// new show.
			ft.addToBackStack(null);
			LoginWithTordeRioFragment fragment = LoginWithTordeRioFragment.newInstance();
			// show adds the fragment under the tag and commits the transaction, so the next lookup
			// by that tag finds this instance.
			fragment.show(ft, "LOGIN_WITH_TORDERIO");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The comparison is by reference against the buttons created in onCreateView, so a click
		// from any other view does nothing.
		if (v == cancelButton) {
			dismiss();
			// show the login with TordeRio dialog again
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (oldFragment != null) {
				ft.remove(oldFragment);
			}
			ft.addToBackStack(null);
			LoginWithTordeRioFragment fragment = LoginWithTordeRioFragment.newInstance();
			fragment.show(ft, "LOGIN_WITH_TORDERIO");
		} else if (v == nextButton) {
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			
			String message = "";
			// The username is checked first, so with both fields empty only the username message
			// appears; username "a" with password "" gives the password message.
			if (TextUtils.isEmpty(username))
				message = daoManager.getStringByKey("msg_username_empty", language);
			else if (TextUtils.isEmpty(password))
				message = daoManager.getStringByKey("msg_password_empty", language);
			
			// An empty message means both fields passed. This dialog stays open, and
			// RegisterFragment is shown over it under the tag "REGISTER_2" with no back-stack
			// entry.
			if (TextUtils.isEmpty(message)) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				RegisterFragment fragment = RegisterFragment.newInstance(username, password);
				fragment.show(ft, "REGISTER_2");
			} else {
				new ColoredToast(context, message).show();
			}
		}
	}

	/**
	 * Returns the same message that onClick builds inline: the username message if that value is
	 * empty, otherwise the password message if that one is empty, otherwise "".
	 */
	private String validate(String username, String password) {
		String result = "";
		
		if (TextUtils.isEmpty(username))
			result = daoManager.getStringByKey("msg_username_empty", language);
		else if (TextUtils.isEmpty(password))
			result = daoManager.getStringByKey("msg_password_empty", language);
		
		return result;
	}
}
