/*
 * Builds a dialog that asks a signed-in user to complete their account details, then sends them to
 * the server and signs the user in again with the new credentials. The creation arguments decide
 * several things: whether the password fields are shown, whether the email is locked, and whether
 * the update goes to the game SDK endpoint with a passed access token. Pressing Update snapshots
 * the form into fields and checks it with validateInput. It then sends the update, and a
 * successful update starts a login whose response handleLoginResponse stores in the session. A
 * separate logout path clears local settings and files. Every network path shares one progress
 * dialog, which each callback dismisses.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account-completion dialog built entirely in code. A fixed header shows the session username and
 * a logout button above a divider, with a scrolling form and Cancel/Update buttons below. Every
 * way of closing it posts FinishTordeRioActivity (see onDismiss).
 */
public class UpdateInfoDialog extends BaseDialogFragment implements OnClickListener, OnTouchListener {
	
	/**
	 * Passed as the request tag to the logout, update-info and login calls.
	 */
	private static final String TAG = UpdateInfoDialog.class.getSimpleName();
	
	private ImageView mLogoutButton;
	private TextView mUserNameView;
	private EditText mUsernameInput, mPasswordInput, mConfirmPasswordInput, mEmailInput, mFullNameInput;
	private Button mCancelButton, mUpdateButton;
	/**
	 * Holds whichever loading dialog the last logout confirmation or Update press created; every
	 * response and error listener dismisses this same instance, so at most one request should be
	 * in flight at a time.
	 */
	private LoadingDialog mProgressDialog;
	
	/**
	 * Filled from the inputs at the moment Update is pressed. The success listeners read them
	 * later for the automatic login and the stored email, so edits made while a request is pending
	 * are not used.
	 */
	private String mUsername, mPassword, mConfirmPassword, mEmail, mFullName;
	
	/**
	 * The argument keys written here are read back in onViewCreated and onClick. The access token
	 * is only used when fromGameSDK is true.
	 */
	public static UpdateInfoDialog newInstance(String accessToken, String email, boolean needUpdatePassword, String username, boolean fromGameSDK) {
		UpdateInfoDialog dialog = new UpdateInfoDialog();
		Bundle args = new Bundle();
		args.putString("email", email);
		args.putBoolean("fromGameSDK", fromGameSDK);
		args.putBoolean("updatePassword", needUpdatePassword);
		args.putString("username", username);
		args.putString("access_token", accessToken);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Title removal has to be requested on the dialog window before any content is attached,
		// so it comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// defItemSize sets the logout button's square, each input's height and the button row's
		// height. padding is doubled for outer margins and halved for the gap between the two
		// buttons. For example, if padding comes out as 16px, the margins are 32px and each button
		// gets an 8px inner margin.
		final int defItemSize = DeviceUtils.dpToPx(context, 48);
		final int padding = DeviceUtils.dpToPx(context, 8);
		
		LinearLayout baseLayout = new LinearLayout(context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setBackgroundColor(Color.parseColor("#f4f4f6"));
		LayoutParams baseParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		baseLayout.setLayoutParams(baseParams);
		
		RelativeLayout headerLayout = new RelativeLayout(context);
		LayoutParams headerLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayout.setLayoutParams(headerLayoutParams);
		
		mLogoutButton = new ImageView(context);
		// An id is needed because the text views below use LEFT_OF and BELOW rules that refer to
		// mLogoutButton.getId().
		ViewUtils.assignId(mLogoutButton);
		ViewUtils.setImageAsset(mLogoutButton, daoManager, "com_torderio_btn_logout.png");
		ViewUtils.setBackgroundCompat(mLogoutButton, 
				ViewUtils.createColorSelector(Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
		// The right padding is doubled so the icon sits further in from the dialog edge than from
		// its other sides.
		mLogoutButton.setPadding(padding, padding, padding * 2, padding);
		RelativeLayout.LayoutParams logoutParams = new RelativeLayout.LayoutParams(defItemSize, defItemSize);
		logoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		logoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mLogoutButton.setLayoutParams(logoutParams);
		mLogoutButton.setClickable(true);
		mLogoutButton.setOnClickListener(this);
		
		TextView messageText = new TextView(context);
		ViewUtils.assignId(messageText);
		messageText.setPadding(padding * 2, padding, 0, 0);
		messageText.setText(daoManager.getStringByKey("update_info_warn", language));
		messageText.setTextSize(14);
		messageText.setTextColor(Color.parseColor("#8e8e93"));
		messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams warnTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Keeping the warning text to the left of the logout button stops long text from running
		// underneath it.
		warnTextParams.addRule(RelativeLayout.LEFT_OF, mLogoutButton.getId());
		messageText.setLayoutParams(warnTextParams);
		
		mUserNameView = new TextView(context);
		ViewUtils.assignId(mUserNameView);
		mUserNameView.setPadding(padding * 2, 0, 0, padding);
		mUserNameView.setTextSize(14);
		mUserNameView.setTextColor(Color.parseColor("#1d67f1"));
		RelativeLayout.LayoutParams usernameTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The username line stacks below the warning, which relies on messageText having been
		// given an id.
		usernameTextParams.addRule(RelativeLayout.BELOW, messageText.getId());
		usernameTextParams.addRule(RelativeLayout.LEFT_OF, mLogoutButton.getId());
		mUserNameView.setLayoutParams(usernameTextParams);
		
		headerLayout.addView(mLogoutButton);
		headerLayout.addView(messageText);
		headerLayout.addView(mUserNameView);
		
		View lineView = new View(context);
		lineView.setBackgroundColor(Color.parseColor("#e8eaf1"));
		LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		lineView.setLayoutParams(lineParams);
		
		LinearLayout centerLayout = new LinearLayout(context);
		ViewUtils.setAssetDrawable(context, centerLayout, daoManager, "com_torderio_btn_white.9.png");
		centerLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		centerParams.setMargins(padding * 2, padding, padding * 2, 0);
		centerLayout.setLayoutParams(centerParams);
		
		mUsernameInput = new EditText(context);
		ViewUtils.setBackgroundCompat(mUsernameInput, null);
		ViewUtils.setAssetDrawable(context, mUsernameInput, daoManager, "ic_sdk_username.png");
		mUsernameInput.setCompoundDrawablePadding(padding);
		mUsernameInput.setHint(daoManager.getStringByKey("username", language));
		mUsernameInput.setTextColor(Color.BLACK);
		mUsernameInput.setHintTextColor(Color.parseColor("#8e8e93"));
		mUsernameInput.setTextSize(14);
		LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		mUsernameInput.setLayoutParams(usernameParams);
		
		View line1 = new View(context);
		line1.setBackgroundColor(Color.parseColor("#cccccc"));
		// These dividers are a raw height of 1 pixel, while the header divider uses 1dp converted
		// through DeviceUtils.
		line1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		mPasswordInput = new EditText(context);
		ViewUtils.setBackgroundCompat(mPasswordInput, null);
		ViewUtils.setAssetDrawable(context, mPasswordInput, daoManager, "ic_sdk_password.png");
		mPasswordInput.setCompoundDrawablePadding(padding);
		mPasswordInput.setHint(daoManager.getStringByKey("password", language));
		mPasswordInput.setTextColor(Color.BLACK);
		mPasswordInput.setHintTextColor(Color.parseColor("#8e8e93"));
		mPasswordInput.setTextSize(14);
		// The password variation masks the typed characters; the confirm field below uses the same
		// setting.
		mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		mPasswordInput.setLayoutParams(passwordParams);

		View line2 = new View(context);
		line2.setBackgroundColor(Color.parseColor("#cccccc"));
		line2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		mConfirmPasswordInput = new EditText(context);
		ViewUtils.setBackgroundCompat(mConfirmPasswordInput, null);
		ViewUtils.setAssetDrawable(context, mConfirmPasswordInput, daoManager, "ic_sdk_password.png");
		mConfirmPasswordInput.setCompoundDrawablePadding(padding);
		mConfirmPasswordInput.setHint(daoManager.getStringByKey("confirm_password", language));
		mConfirmPasswordInput.setTextColor(Color.BLACK);
		mConfirmPasswordInput.setHintTextColor(Color.parseColor("#8e8e93"));
		mConfirmPasswordInput.setTextSize(14);
		mConfirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout.LayoutParams confirmPasswordParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		mConfirmPasswordInput.setLayoutParams(confirmPasswordParams);
		
		View line3 = new View(context);
		line3.setBackgroundColor(Color.parseColor("#cccccc"));
		line3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		mEmailInput = new EditText(context);
		ViewUtils.setBackgroundCompat(mEmailInput, null);
		ViewUtils.setAssetDrawable(context, mEmailInput, daoManager, "ic_sdk_email.png");
		mEmailInput.setCompoundDrawablePadding(padding);
		mEmailInput.setHint(daoManager.getStringByKey("email", language));
		mEmailInput.setTextColor(Color.BLACK);
		mEmailInput.setHintTextColor(Color.parseColor("#8e8e93"));
		mEmailInput.setTextSize(14);
		LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		mEmailInput.setLayoutParams(emailParams);
		
		View line4 = new View(context);
		line4.setBackgroundColor(Color.parseColor("#cccccc"));
		line4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		mFullNameInput = new EditText(context);
		ViewUtils.setBackgroundCompat(mFullNameInput, null);
		ViewUtils.setAssetDrawable(context, mFullNameInput, daoManager, "ic_sdk_fullname.png");
		mFullNameInput.setCompoundDrawablePadding(padding);
		mFullNameInput.setHint(daoManager.getStringByKey("display_name", language));
		mFullNameInput.setTextColor(Color.BLACK);
		mFullNameInput.setHintTextColor(Color.parseColor("#8e8e93"));
		mFullNameInput.setTextSize(14);
		LinearLayout.LayoutParams fullNameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		mFullNameInput.setLayoutParams(fullNameParams);
		
		// Child order sets the on-screen order: username, password, confirm, email and full name,
		// with a divider between each pair.
		centerLayout.addView(mUsernameInput);
		centerLayout.addView(line1);
		centerLayout.addView(mPasswordInput);
		centerLayout.addView(line2);
		centerLayout.addView(mConfirmPasswordInput);
		centerLayout.addView(line3);
		centerLayout.addView(mEmailInput);
		centerLayout.addView(line4);
		centerLayout.addView(mFullNameInput);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defItemSize);
		buttonLayoutParams.setMargins(padding * 2, padding, padding * 2, padding);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		
		mCancelButton = new Button(context);
		ViewUtils.setAssetDrawable(context, mCancelButton, daoManager, "com_torderio_btn_white.9.png");
		mCancelButton.setText(daoManager.getStringByKey("cancel", language));
		mCancelButton.setTextColor(Color.parseColor("#8e8e93"));
		mCancelButton.setTextSize(14);
		mCancelButton.setTypeface(mCancelButton.getTypeface(), Typeface.BOLD);
		// A width of 0 with weight 1 on both buttons splits the row equally. The padding/2 margins
		// on the facing sides add up to one padding gap between them.
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		cancelParams.setMargins(0, 0, padding / 2, 0);
		mCancelButton.setLayoutParams(cancelParams);
		mCancelButton.setOnClickListener(this);
		// onTouch only changes the alpha and returns false, so the click listener still receives
		// the press.
		mCancelButton.setOnTouchListener(this);
		
		mUpdateButton = new Button(context);
		ViewUtils.setAssetDrawable(context, mUpdateButton, daoManager, "com_torderio_btn_blue.9.png");
		mUpdateButton.setText(daoManager.getStringByKey("update", language));
		mUpdateButton.setTextColor(Color.WHITE);
		mUpdateButton.setTextSize(14);
		mUpdateButton.setTypeface(mUpdateButton.getTypeface(), Typeface.BOLD);
		LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		updateParams.setMargins(padding / 2, 0, 0, 0);
		mUpdateButton.setLayoutParams(updateParams);
		mUpdateButton.setOnClickListener(this);
		mUpdateButton.setOnTouchListener(this);
		
		buttonLayout.addView(mCancelButton);
		buttonLayout.addView(mUpdateButton);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mainLayout.addView(centerLayout);
		mainLayout.addView(buttonLayout);
		
		// Only the form and buttons scroll; the header and divider stay above the ScrollView in
		// baseLayout.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setVerticalScrollBarEnabled(false);
		LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(scrollLayoutParams);
		scrollView.addView(mainLayout);
		
		baseLayout.addView(headerLayout);
		baseLayout.addView(lineView);
		baseLayout.addView(scrollView);
		
		return baseLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The header shows the username stored in the session. The editable input is pre-filled
		// from the "username" argument instead, so the two can differ.
		requestManager.trackScreen("update_info");
		mUserNameView.setText(sessionManager.getUsername());
		mUsernameInput.setText(getArguments().getString("username"));
		
		// Hiding the password fields also turns off their checks, because validateInput tests each
		// field's visibility before requiring it.
		if(getArguments().getBoolean("updatePassword")) {
			mPasswordInput.setVisibility(View.VISIBLE);
			mConfirmPasswordInput.setVisibility(View.VISIBLE);
		} else {
			mPasswordInput.setVisibility(View.GONE);
			mConfirmPasswordInput.setVisibility(View.GONE);
		}
		
		// A non-empty email argument is shown and locked. With no email the field stays editable,
		// and validateInput still requires it.
		if(!TextUtils.isEmpty(getArguments().getString("email"))) {
			mEmailInput.setText(getArguments().getString("email"));
			mEmailInput.setEnabled(false);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}
	
	@Override
	public void onClick(View v) {
		// Logout needs confirmation: the request is sent only from the positive button of this
		// AlertDialog.
		if(v == mLogoutButton) {
			requestManager.trackEvent("logout_quick");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(daoManager.getStringByKey("confirm_logout", language));
            builder.setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The new LoadingDialog replaces mProgressDialog, which mLogoutListener and
                    // mLogoutErrorListener then dismiss.
                    mProgressDialog = new LoadingDialog(context, daoManager.getStringByKey("logging_out", language));
                    mProgressDialog.show();
                    requestManager.logout(TAG, mLogoutListener, mLogoutErrorListener);
                    requestManager.trackAction("logout");
                }
            });
            builder.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
		} else if(v == mCancelButton) {
			// dismiss() runs onDismiss, which posts the finish event.
			dismiss();
		} else if(v == mUpdateButton) {
			mUsername = mUsernameInput.getText().toString();
			mPassword = mPasswordInput.getText().toString();
			mConfirmPassword = mConfirmPasswordInput.getText().toString();
			mEmail = mEmailInput.getText().toString();
			mFullName = mFullNameInput.getText().toString();
			String msg = validateInput(mUsername, 
					mPassword, 
					mConfirmPassword, 
					mEmail, 
					mFullName);
			// validateInput returns an empty string when every check passes, so an empty msg means
			// the form is valid.
			if(TextUtils.isEmpty(msg)) {
				JSONObject body = new JSONObject();
				try {
					body.put("username", mUsername);
					// The password is sent only when non-empty, which is the case when the
					// password fields are hidden. For example, with updatePassword false the body
					// carries only username, email and fullname.
					if(!TextUtils.isEmpty(mPassword)) {
						body.put("password", mPassword);
					}
					body.put("email", mEmail);
					body.put("fullname", mFullName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mProgressDialog = new LoadingDialog(context);
				mProgressDialog.show();
				// The argument picks the endpoint and the success listener. The game SDK path
				// sends the passed access token; both paths share mUpdateInfoErrorListener.
				if(getArguments().getBoolean("fromGameSDK")) {
					requestManager.updateGameSdkInfo(getArguments().getString("access_token"), body.toString(), mUpdateGameSdkListener, mUpdateInfoErrorListener);
					requestManager.trackEvent("update_info");
				} else {
					requestManager.updateInfo(TAG, body.toString(), mUpdateInfoListener, mUpdateInfoErrorListener);
					requestManager.trackEvent("update_info");
				}
			} else {
				new ColoredToast(context, msg).show();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing dims the button to 70% opacity and releasing restores it; other actions leave
		// the alpha unchanged.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			ViewHelper.setAlpha(v, 0.7f);
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			ViewHelper.setAlpha(v, 1.0f);
		}
		return false;
	}
	
	// Update user info request - Game sdk
	private Listener<JSONObject> mUpdateGameSdkListener = new Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject obj) {
			Logger.debug(getActivity(), "Update user game sdk request success");
			Logger.log(obj.toString());
			// This response reads the code from "error_code", while the other listeners read
			// "errorCode". Success needs status true and a code of 0.
			boolean status = JsonParser.getBoolean(obj, "status");
			int errorCode = JsonParser.getInt(obj, "error_code");
			if(status && errorCode == 0) {
				requestManager.trackEvent("update_info_success");
				// Only the game SDK path clears the need-update flag and stores the snapshot email
				// in the session.
				sessionManager.setNeedUpdateInfo(false);
				sessionManager.setEmail(mEmail);
				// Auto login
				try {
					// The login uses the snapshot username and password. The progress dialog stays
					// open until mLoginListener or mLoginErrorListener dismisses it.
					requestManager.login(TAG, mUsername, mPassword, mLoginListener, mLoginErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// On a rejected update the spinner closes here and the server's "message" is
				// shown, or "Error" when it is absent.
				mProgressDialog.dismiss();
				requestManager.trackEvent("update_info_error");
				new ColoredToast(context, JsonParser.getString(obj, "message", "Error")).show();
			}
		}
		
	};
	
	// Update user info request
	private Listener<JSONObject> mUpdateInfoListener = new Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject obj) {
			Logger.debug(getActivity(), "Update info request success");
			Logger.log(obj.toString());
			boolean status = JsonParser.getBoolean(obj, "status");
			int errorCode = JsonParser.getInt(obj, "errorCode");
			// Unlike the game SDK path, success here triggers the login without changing the
			// session's need-update flag or email.
			if(status && errorCode == 0) {
				requestManager.trackEvent("update_info_success");
				// Auto login
				try {
					requestManager.login(TAG, mUsername, mPassword, mLoginListener, mLoginErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				mProgressDialog.dismiss();
				requestManager.trackEvent("update_info_error");
				new ColoredToast(context, JsonParser.getString(obj, "message", "Error")).show();
			}
		}
	};
	
	private ErrorListener mUpdateInfoErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError err) {
			Logger.debug(getActivity(), "Update info request error");
			Logger.log("Request error: " + err.getMessage());
			// Shared by both update endpoints: a transport failure closes the spinner and shows
			// the localized cannot-connect message.
			mProgressDialog.dismiss();
			requestManager.trackEvent("update_info_error");
			new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
		}
	};
	
	private Listener<JSONObject> mLoginListener = new Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject obj) {
			Logger.debug(getActivity(), "Login request success");
			// The spinner is dismissed before the response is parsed, so it closes whether the
			// login was accepted or rejected.
			mProgressDialog.dismiss();
			handleLoginResponse(obj);
		}
	};
	
	private ErrorListener mLoginErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError err) {
			Logger.debug(getActivity(), "Login request error");
			Logger.log("Request error: " + err.getMessage());
			mProgressDialog.dismiss();
			new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
		}
	};
	
	private Listener<JSONObject> mLogoutListener = new Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject obj) {
			Logger.debug(context, "Logout request success");
			Logger.log(obj.toString());
			// On a successful logout the code clears app settings and deletes the local track,
			// session, user, subs and game files. It then posts the finish event and sends the
			// logout broadcast.
			mProgressDialog.dismiss();
			boolean status = JsonParser.getBoolean(obj, "status");
			int errorCode = JsonParser.getInt(obj, "errorCode");
			String error = JsonParser.getString(obj, "error", "Logout error");
			if(status && errorCode == 0) {
				requestManager.trackAction("logout_quick_success");
				ColoredToast toast = new ColoredToast(context, daoManager.getStringByKey("logout_success", language));
				toast.show();
				AppSettings.getInstance().with(context).clear();
				String packageName = context.getPackageName();
				AppUtils.deleteFile(packageName, "track.tordeRio");
				AppUtils.deleteFile(packageName, "session.tordeRio");
				AppUtils.deleteFile(packageName, "user.tordeRio");
				AppUtils.deleteFile(packageName, "subs.torderio");
				AppUtils.deleteFile(packageName, "game.tordeRio");
				EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
				context.sendBroadcast(new Intent("com.torderio.android.logout"));
				// The extra message broadcast, type 5 with no text arguments, is sent only when
				// AppUtils.isAppInstalled reports that the named package is absent.
				if(!AppUtils.isAppInstalled(context, "com.ralbetec.torderio")) {
					sendMessageBroadcast(5, null, null, null);
				}
			} else {
				// A rejected logout shows the server's "error" text, or "Logout error" when it is
				// absent, and leaves local data untouched.
				requestManager.trackEvent("logout_quick_error");
				ColoredToast toast = new ColoredToast(context, error);
				toast.show();
			}
		}
	};
	
	private ErrorListener mLogoutErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError err) {
			Logger.debug(context, "Logout request error");
			Logger.log("Request error: " + err.getMessage());
			mProgressDialog.dismiss();
			requestManager.trackEvent("logout_quick_error");
			ColoredToast toast = new ColoredToast(context, "Logout error!");
			toast.show();
		}
	};
	
	/**
	 * Checks run in a fixed order and the first failure wins. Username first, then password and
	 * confirm (only if visible), then whether they match (only if both are visible), then email
	 * and full name. For example, an empty password with an empty email reports only the password
	 * message.
	 */
	private String validateInput(String username, String password, String confirmPassword, String email, String fullName) {
		String msg = "";
		if(TextUtils.isEmpty(username)) {
			msg = daoManager.getStringByKey("msg_username_empty", language);
		} else if(mPasswordInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
			msg = daoManager.getStringByKey("msg_password_empty", language);
		} else if(mConfirmPasswordInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(confirmPassword)) {
			msg = daoManager.getStringByKey("msg_confirm_pw_empty", language);
		} else if(mPasswordInput.getVisibility() == View.VISIBLE && mConfirmPasswordInput.getVisibility() == View.VISIBLE 
				&& !TextUtils.equals(password, confirmPassword)) {
			msg = daoManager.getStringByKey("msg_confirm_not_correct", language);
		} else if(TextUtils.isEmpty(email)) {
			msg = daoManager.getStringByKey("msg_email_empty", language);
		} else if(TextUtils.isEmpty(fullName)) {
			msg = daoManager.getStringByKey("msg_fullname_empty", language);
		}
		return msg;
	}
	
	/**
	 * Handles the login started after a successful update. On success it stores the response and
	 * the session fields, starts ChatService and posts Welcome and then FinishTordeRioActivity.
	 * Otherwise it shows the "error" text, or "Error" when it is absent.
	 */
	private void handleLoginResponse(JSONObject obj) {
		boolean status = JsonParser.getBoolean(obj, "status");
		int errorCode = JsonParser.getInt(obj, "errorCode");
		String error = JsonParser.getString(obj, "error", "Error");
		if(status && errorCode == 0) {
			// The raw login response is written to session.tordeRio before any of its fields are
			// read.
			AppUtils.writeFile(context.getPackageName(), obj.toString(), 
					"session.tordeRio");
			JSONObject data = JsonParser.getJsonObject(obj, "data");
			// The "ralbetec" data is saved only when the key is present.
			if(data.has("ralbetec")) {
				AppUtils.saveData(JsonParser.getJsonObject(data, "ralbetec").toString(), 
						FileUtils.RALBETEC_DATA);
			}
			// Session values come from data.torderio, and each missing string defaults to an empty
			// string.
			JSONObject torderio = JsonParser.getJsonObject(data, "torderio");
			sessionManager.setAccessToken(JsonParser.getString(torderio, "access_token", ""));
			sessionManager.setUserId(JsonParser.getString(torderio, "userId", ""));
			sessionManager.setExpiresIn(JsonParser.getString(torderio, "expires_in", ""));
			sessionManager.setFullName(JsonParser.getString(torderio, "fullname", ""));
			sessionManager.setAvatar(JsonParser.getString(torderio, "avatar", ""));
			// commit() is called after all five setters, and the login markers are set after it.
			sessionManager.commit();
			sessionManager.markLoggedIn();
			sessionManager.setQuickLogin(false);
			// Config connection service
			JSONObject subscription = JsonParser.getJsonObject(torderio, "subscription");
			String host = JsonParser.getString(subscription, "host", "");
			int port = JsonParser.getInt(subscription, "port");
			String encrypt = JsonParser.getString(subscription, "encrypt", "");
			String clientId = JsonParser.getString(subscription, "clientId", "");
			String pub = JsonParser.getString(subscription, "publicKey", "");
			// The chat service is started before the events are posted. Welcome reads the full
			// name and avatar that were just saved to the session.
			context.startService(new Intent(context, ChatService.class));
			EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getFullName(), sessionManager.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		}  else {
			ColoredToast toast = new ColoredToast(context, error);
			toast.show();
		}
	}
	
	/**
	 * Packs the message type and three optional strings under "msgtype" and "arg1" to "arg3" and
	 * sends them as a broadcast. The logout path passes type 5 with all three strings null.
	 */
	private void sendMessageBroadcast(int type, String headTitle, String title, String desc) {
		Intent msgIntent = new Intent("com.ralbetec.torderio.MESSAGE");
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", type);
		bundle.putString("arg1", headTitle);
		bundle.putString("arg2", title);
		bundle.putString("arg3", desc);
		msgIntent.putExtras(bundle);
		context.sendBroadcast(msgIntent);
	}
}
