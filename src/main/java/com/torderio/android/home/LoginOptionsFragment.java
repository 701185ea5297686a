/*
 * Shows a login chooser dialog, built in code, offering account login, quick login, Facebook,
 * Google and Twitter sign-in, sign-up and password reset. Each social path ends in a
 * RequestManager call whose Volley listeners dismiss the shared loadingDialog, record a tracking
 * event and pass the JSON to handleLoginResponse, which stores the session and posts events that
 * finish the activity. Google sign-in turns system auto-rotate on while its picker runs, and
 * restores originalAutoRotate on cancel, on failure and once a token arrives. Twitter runs a
 * request-token task, then a WebView dialog that watches for the verifier, then an access-token
 * task, and these share the twitter and twitterRequestToken fields. Facebook state lives in the
 * library's active Session, whose callback is registered only between onStart and onStop.
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.RequestManager;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * context, daoManager, language, requestManager and sessionManager are not declared here and are
 * inherited through BaseDialogFragment; the view code and every listener below depend on them.
 */
public class LoginOptionsFragment extends BaseDialogFragment implements
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = LoginOptionsFragment.class
			.getSimpleName();

	/**
	 * Passed to startActivityForResult by AccountTokenCallback and matched in onActivityResult to
	 * resume the Google flow.
	 */
	private static final int REQUEST_CODE_GOOGLE_ACCOUNT = 10;
	/**
	 * The Twitter request token is asked for with this callback, and TwitterAccessTokenTask only
	 * exchanges URLs that start with it.
	 */
	private static final String CALLBACK_URL = "oauth://callback.example";
	/**
	 * Query parameter name that the WebView client looks for and that the access-token task reads.
	 */
	private static final String OAUTH_VERIFIER = "oauth_verifier";

	private Button accountLoginButton, quickLoginButton, signUpButton,
			forgotPasswordButton;
	private ImageView facebookButton, googleButton, twitterButton;

	/**
	 * googleAuthToken is set by AccountTokenCallback and read again by googleTokenSuccessListener
	 * for the server login, so it must be set before the user-info request returns.
	 */
	private String googleAuthToken, facebookAccessToken;
	/**
	 * Each picker sets selectedAccountIndex to 0 to match its preselected item. originalAutoRotate
	 * holds the system setting read in onCreate(Bundle) when the fragment was first created.
	 */
	int selectedAccountIndex, originalAutoRotate;

	/**
	 * Each flow assigns a new spinner here before its request, and the matching listener dismisses
	 * whatever dialog the field holds when the response arrives.
	 */
	LoadingDialog loadingDialog;

	/**
	 * Built in TwitterRequestTokenTask's background step; TwitterAccessTokenTask uses it with
	 * twitterRequestToken, so it can only run after the request-token task has finished.
	 */
	private Twitter twitter;
	private RequestToken twitterRequestToken;

	// set while this fragment opens the register dialog, so dismissing it
	// does not finish the activity
	private boolean signingUp;

	public static LoginOptionsFragment newInstance() {
		return new LoginOptionsFragment();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Done first, since window features must be requested before the dialog's content is set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// All sizes are computed once in device pixels from density-independent values, then
		// shared by the rows below.
		int buttonHeight = DeviceUtils.dpToPx(context, 48f); 
		int marginHorizontal = DeviceUtils.dpToPx(context, 8f); 

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.parseColor("#f4f4f6"));
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT)); 

		accountLoginButton = new Button(context);
		ViewUtils.applyDefaultStyle(accountLoginButton);
		ViewUtils.setButtonBackground(context, accountLoginButton, daoManager,
				"com_torderio_btn_blue.9.png");
		accountLoginButton.setText(daoManager.getStringByKey("login_torderio",
				language));
		accountLoginButton.setTextColor(Color.WHITE);
		accountLoginButton.setTextSize(14f);
		accountLoginButton.setTypeface(accountLoginButton.getTypeface(), Typeface.BOLD);

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonHeight);
		// The top button gets twice the margin on the top and both sides; the rows below use a
		// single margin on top, so the stack keeps even side insets.
		buttonParams.setMargins(marginHorizontal * 2, marginHorizontal * 2,
				marginHorizontal * 2, 0); 
		accountLoginButton.setLayoutParams(buttonParams);
		accountLoginButton.setOnClickListener(this);
		accountLoginButton.setOnTouchListener(this);

		quickLoginButton = new Button(context);
		ViewUtils.applyDefaultStyle(quickLoginButton);
		ViewUtils.setButtonBackground(context, quickLoginButton, daoManager,
				"com_torderio_btn_white.9.png");
		quickLoginButton.setText(daoManager.getStringByKey("quick_login",
				language));
		quickLoginButton.setTextColor(Color.parseColor("#8e8e93"));
		quickLoginButton.setTextSize(14f);
		quickLoginButton.setTypeface(quickLoginButton.getTypeface(),
				Typeface.BOLD);

		RelativeLayout.LayoutParams buttonParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonHeight);
		buttonParams2.setMargins(marginHorizontal * 2, marginHorizontal, marginHorizontal * 2,
				0); 
		buttonParams2.addRule(RelativeLayout.BELOW, accountLoginButton.getId());
		quickLoginButton.setLayoutParams(buttonParams2);
		quickLoginButton.setOnClickListener(this);
		quickLoginButton.setOnTouchListener(this);

		LinearLayout iconLayout = new LinearLayout(context);
		ViewUtils.applyDefaultStyle(iconLayout);
		iconLayout.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonHeight);
		iconParams.setMargins(marginHorizontal * 2, marginHorizontal, marginHorizontal * 2, 0); 
		iconParams.addRule(RelativeLayout.BELOW, quickLoginButton.getId());
		iconLayout.setLayoutParams(iconParams);

		facebookButton = new ImageView(context);
		facebookButton.setScaleType(ScaleType.FIT_XY);
		ViewUtils.setImageFromAsset(facebookButton, daoManager,
				"com_torderio_btn_facebook.png");

		// Width 0 with weight 1 on each of the three icons splits the row into equal thirds; with
		// the margins set here, facebook's right, google's both sides and twitter's left, each gap
		// between icons is two margins wide.
		LinearLayout.LayoutParams iconWidgetParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		iconWidgetParams.setMargins(0, 0, marginHorizontal, 0); 
		facebookButton.setLayoutParams(iconWidgetParams);
		facebookButton.setClickable(true);
		facebookButton.setOnClickListener(this);
		facebookButton.setOnTouchListener(this);

		googleButton = new ImageView(context);
		googleButton.setScaleType(ScaleType.FIT_XY);
		ViewUtils.setImageFromAsset(googleButton, daoManager,
				"com_torderio_btn_google.png");
		LinearLayout.LayoutParams iconWidgetParams2 = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		iconWidgetParams2.setMargins(marginHorizontal, 0, marginHorizontal, 0); 
		googleButton.setLayoutParams(iconWidgetParams2);
		googleButton.setClickable(true);
		googleButton.setOnClickListener(this);
		googleButton.setOnTouchListener(this);

		twitterButton = new ImageView(context);
		twitterButton.setScaleType(ScaleType.FIT_XY);
		ViewUtils.setImageFromAsset(twitterButton, daoManager,
				"com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams iconWidgetParams3 = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		iconWidgetParams3.setMargins(marginHorizontal, 0, 0, 0); 
		twitterButton.setLayoutParams(iconWidgetParams3);
		twitterButton.setClickable(true);
		twitterButton.setOnClickListener(this);
		twitterButton.setOnTouchListener(this);

		iconLayout.addView(facebookButton);
		iconLayout.addView(googleButton);
		iconLayout.addView(twitterButton);

		View separatorLine = new View(context);
		ViewUtils.applyDefaultStyle(separatorLine);
		separatorLine.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1f)); 
		lineParams.setMargins(0, marginHorizontal, 0, 0); 
		lineParams.addRule(RelativeLayout.BELOW, iconLayout.getId());
		separatorLine.setLayoutParams(lineParams);

		LinearLayout doubleButtonLayout = new LinearLayout(context);
		ViewUtils.applyDefaultStyle(doubleButtonLayout);
		doubleButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams doubleButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonHeight);
		doubleButtonParams.addRule(RelativeLayout.BELOW, separatorLine.getId());
		doubleButtonLayout.setLayoutParams(doubleButtonParams);

		signUpButton = new Button(context);
		signUpButton.setText(daoManager.getStringByKey("sign_up", language));
		signUpButton.setTextColor(Color.parseColor("#8e8e93"));
		signUpButton.setTextSize(14f);

		// Sign-up and forgot both use width 0 and weight 1, so they share the row equally around
		// the fixed-width vertical line.
		LinearLayout.LayoutParams doubleButtonWidgetParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		signUpButton.setLayoutParams(doubleButtonWidgetParams);

		ViewUtils.setBackgroundCompat(signUpButton, ViewUtils.createRippleDrawable(
				Color.parseColor("#88C4EEFD"), 0));
		signUpButton.setOnClickListener(this);

		View buttonSeparatorLine = new View(context);
		buttonSeparatorLine.setBackgroundColor(Color.parseColor("#8e8e93"));
		
		// A one-unit-wide vertical line between the two text buttons.
		LinearLayout.LayoutParams verticalLineParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(context, 1f),
				LayoutParams.MATCH_PARENT);
		buttonSeparatorLine.setLayoutParams(verticalLineParams);
		
		forgotPasswordButton = new Button(context);
		forgotPasswordButton.setText(daoManager.getStringByKey("forgot",
				language));
		forgotPasswordButton.setTextColor(Color.parseColor("#8e8e93"));
		forgotPasswordButton.setTextSize(14f);
		forgotPasswordButton.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f));
		ViewUtils.setBackgroundCompat(forgotPasswordButton, ViewUtils
				.createRippleDrawable(Color.parseColor("#88C4EEFD"), 0));
		forgotPasswordButton.setOnClickListener(this);

		doubleButtonLayout.addView(signUpButton);
		doubleButtonLayout.addView(buttonSeparatorLine);
		doubleButtonLayout.addView(forgotPasswordButton);
		
		// Children are added in top-to-bottom order; the BELOW rules refer to the ids of the
		// earlier views.
		layout.addView(accountLoginButton);
		layout.addView(quickLoginButton);
		layout.addView(iconLayout);
		layout.addView(separatorLine);
		layout.addView(doubleButtonLayout);

		return layout;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		requestManager.trackScreenView("login_with_torderio");
	}

	/**
	 * Captures auto-rotate before any Google flow changes it; a recreated fragment keeps the value
	 * saved in onSaveInstanceState(Bundle), as the Google flow may have forced rotation on by then. If there is no
	 * current session, one restored from savedInstanceState is installed, or a new one when
	 * nothing was saved. A current session for which c() is false gets j() and is replaced by a
	 * new one.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the current system setting first; a saved value, if any, replaces it on the next
		// line.
		originalAutoRotate = getAutoRotate();
		if (savedInstanceState != null) {
			originalAutoRotate = savedInstanceState.getInt("originalAutoRotate", originalAutoRotate);
		}
		
		// Tells the Facebook library to include access tokens in its logging output.
		com.ralbetec.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session session = Session.getActiveSession();
		if (session == null) {
			Logger.log("Session null");
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), facebookSessionCallback,
						savedInstanceState);
			}
			if (session != null) {
				Session.setActiveSession(session);
			} else {
				Session.setActiveSession(new Session(getActivity()));
			}
		} else {
			Logger.log("Session not null");
			if (!session.isClosed()) {
				Logger.log("fb logout");
				session.closeAndClearTokenInformation();
				Session.setActiveSession(new Session(getActivity()));
			}
		}
	}

	public final void setAutoRotate(boolean flag) {
		// Writes 1 for on or 0 for off to the system auto-rotate setting; writing system settings
		// requires the WRITE_SETTINGS permission.
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, flag ? 1 : 0);
	}

	private int getAutoRotate() {
		// Returns 0 when the setting is absent, so the later restore, which tests for 1, turns
		// rotation off in that case.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * Every activity result, including REQUEST_CODE_GOOGLE_ACCOUNT, is passed on to the current
	 * session. That one ends the Google consent: once granted, the picker asks for the token
	 * again; refused, the flow ends. A recreated fragment has no dialog of its own.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded unconditionally so the Facebook login activity can hand its result back to the
		// session opened in onClick.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_GOOGLE_ACCOUNT) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (resultCode == Activity.RESULT_OK) {
				showAccountPicker();
			} else {
				setAutoRotate(originalAutoRotate == 1);
			}
		}
	}

	/**
	 * Registers facebookSessionCallback. onStop() removes it, so keep the two paired.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(facebookSessionCallback);
	}

	@Override
	public final void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(facebookSessionCallback);		
	}

	/**
	 * Saves the current session and originalAutoRotate into outState so onCreate(Bundle) can restore
	 * them.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets Session.restoreSession in onCreate rebuild the Facebook session after the fragment
		// is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
		outState.putInt("originalAutoRotate", originalAutoRotate);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every dismissal, including back and the outside-touch default, posts the finish event
		// unless sign-up began.
		super.onDismiss(dialog);

		if (!signingUp)
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}
	
	@Override
	public void onClick(View view) {
		if (view == accountLoginButton) {
			// Hands the username and password login off to LoginActivity; this dialog stays open
			// underneath.
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			
			requestManager.trackLoginEvent("login_torderio");
		} else if (view == quickLoginButton) {
			try {
				// The spinner goes into the shared field so quickLoginSuccessListener or
				// quickLoginErrorListener can close it.
				loadingDialog = new LoadingDialog(context);
				loadingDialog.show();
				requestManager.quickLogin(TAG, quickLoginSuccessListener,
						quickLoginErrorListener);
				
				requestManager.trackLoginEvent("login_torderio");
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (view == signUpButton) {
			// Set before this.dismiss() so that onDismiss, if reached from here, skips the finish event.
			// It is never cleared, so once sign-up starts this instance never posts that event.
			signingUp = true;
			this.dismiss();

			// bring up the register dialog in place of this one
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Any earlier register dialog with the same tag is removed in the same transaction, so
			// only one is on screen.
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("REGISTER_1");
			if (fragment != null) {
				ft.remove(fragment);
			}
			// The transaction goes on the back stack under the same tag, so back pops the register
			// dialog.
			ft.addToBackStack("REGISTER_1");
			LoginDialog loginDialog = LoginDialog.newInstance();
			loginDialog.show(ft, "REGISTER_1");
		} else if (view == forgotPasswordButton) {
			requestManager.trackLoginEvent("forgot_password");
			// Opens the forgot-password page on the API base URL in whatever app handles
			// ACTION_VIEW.
			startActivity(new Intent(
					Intent.ACTION_VIEW, Uri
							.parse(ApiClient.getBaseUrl() + "/forgot_password")));
		} else if (view == facebookButton) {
			requestManager.trackLoginEvent("login_facebook");
			
			Session session = Session.getActiveSession();
			// A freshly created session is neither opened nor closed; it is opened for read with
			// the email permission and this fragment as the request owner, so its result comes
			// back through onActivityResult.
			if (!session.isOpened() && !session.isClosed()) {
			    Logger.log("Session open4Read");
				List<String> permissions = Arrays.asList("email");
				session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(facebookSessionCallback));
			} else {
				Logger.log("Session openActive");
				// Otherwise the library opens or reuses the active session;
				// facebookSessionCallback reacts once the state is opened.
				Session.openActiveSession(getActivity(), facebookSessionCallback);
			}
		} else if (view == googleButton) {
			requestManager.trackLoginEvent("login_google");
			
			// auto-rotation is turned on while the account picker is shown
			setAutoRotate(true);
			
			final AccountManager manager = AccountManager
					.get(getActivity());
			// If no Google accounts exist, the picker shows an empty list, and OK then ends the
			// flow as Cancel does.
			final Account[] accounts = AppUtils
					.getGoogleAccounts(manager);
			final String[] accountNames = AppUtils
					.getAccountNames(accounts);

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			selectedAccountIndex = 0;
			builder.setTitle(
					daoManager.getStringByKey("choose_google_account",
							language))
					.setSingleChoiceItems(accountNames, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Only a tap on an item changes the index. Confirming without
									// a tap uses the preselected account at index 0, which the
									// field was set to when the picker opened.
									selectedAccountIndex = which;
								}
							})

					.setNegativeButton(
							daoManager.getStringByKey("cancel",
									language),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Restores the setting captured in onCreate(Bundle): 1 means on,
									// anything else off.
									setAutoRotate(originalAutoRotate == 1);
									builder.create().dismiss();
								}
							})
					.setPositiveButton(
							daoManager.getStringByKey("ok", language),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// With no account to sign in, OK ends the flow as Cancel does.
									if (accounts.length == 0) {
										setAutoRotate(originalAutoRotate == 1);
										return;
									}
									Bundle options = new Bundle();
									loadingDialog = new LoadingDialog(getActivity());
									loadingDialog.show();
									// The token is requested for the chosen account with email and
									// profile scopes; the Handler is created on the UI thread
									// inside the click, so AccountTokenCallback runs there too.
									manager.getAuthToken(
											accounts[selectedAccountIndex],
											"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
											options,
											getActivity(),
											new AccountTokenCallback(),
											new Handler());
								}
							})
					.create().show();

		} else if (view == twitterButton) {
			requestManager.trackLoginEvent("login_twitter");
			
			// Starts the Twitter chain: request token, then the WebView dialog, then the
			// access-token exchange.
			new TwitterRequestTokenTask().execute();
		}

	}

	/**
	 * Calls ViewHelper.setAlpha with 0.7 on press and 1.0 on release. Returning false lets the click listener
	 * still fire.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ViewHelper.setAlpha(v, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			ViewHelper.setAlpha(v, 1.0f);
		}

		return false;
	}

	/**
	 * Logs every state change. Only when state.isOpened() is true does it keep session.getAccessToken() as
	 * facebookAccessToken and start the server login.
	 */
	private Session.StatusCallback facebookSessionCallback = new Session.StatusCallback() {

		@Override
		public final void call(Session session, SessionState state, Exception exception) {
			Logger.logEvent(context, "Facebook Session status callback");
			Logger.log("FB Status " + state.name());
			if (state.isOpened()) {
				facebookAccessToken = session.getAccessToken();
				// Facebook's success and error listeners dismiss this spinner once the server
				// answers.
				loadingDialog = new LoadingDialog(getActivity());
				loadingDialog.show();
				try {
					requestManager.loginFacebook(TAG, facebookAccessToken,
							facebookLoginSuccessListener, facebookLoginErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Swaps the verifier in the callback URL for an access token off the UI thread, then sends the
	 * token and secret to the server login on the UI thread.
	 */
	final class TwitterAccessTokenTask extends
			AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			super.onPostExecute(accessToken);
			// Null means the URL did not start with the callback, the exchange threw, or the
			// verifier was missing; each case shows the same toast.
			if (accessToken == null) {
				new ColoredToast(context, daoManager.getStringByKey(
						"msg_cant_connect_twitter", language)).show();
				return;
			}
			try {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.show();

				// Token and secret go to the server, and twitterLoginSuccessListener or
				// twitterLoginErrorListener dismisses the spinner started above.
				requestManager.loginTwitter(TAG, accessToken.getToken(),
						accessToken.getTokenSecret(),
						twitterLoginSuccessListener, twitterLoginErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected AccessToken doInBackground(final String... params) {
			AccessToken accessToken = null;
			// params[0] is the full URL that the WebView client intercepted.
			Uri uri = Uri.parse(params[0]);

			if (uri != null) {
				try {
					// Only URLs on the callback address are exchanged; any other URL yields null.
					if (uri.toString().startsWith(CALLBACK_URL)) {
						String verifier = uri
								.getQueryParameter(OAUTH_VERIFIER);
						// Uses the client and request token left by TwitterRequestTokenTask; the
						// request token must be the one this verifier was issued for.
						accessToken = twitter.getOAuthAccessToken(
								twitterRequestToken, verifier);

					}
				} catch (TwitterException te) {
					te.printStackTrace();
				}
			}
			return accessToken;
		}
	}

	/**
	 * Builds a Twitter client from the app's consumer key and secret, asks for a request token off
	 * the UI thread, then opens the authorization page in a WebView dialog.
	 */
	private final class TwitterRequestTokenTask extends
			AsyncTask<Void, Void, RequestToken> {
		private LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This spinner is local to the task and is not the shared loadingDialog, so only
			// onPostExecute closes it.
			dialog = new LoadingDialog(LoginOptionsFragment.this.getActivity());
			dialog.show();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			super.onPostExecute(requestToken);
			// Stored even when null; TwitterAccessTokenTask reads it later.
			twitterRequestToken = requestToken;
			dialog.dismiss();
			if (requestToken != null)
				openWebDialog(requestToken.getAuthenticationURL());
			else
				new ColoredToast(context, daoManager.getStringByKey(
						"msg_cant_connect_twitter", language)).show();
		}

		@Override
		protected RequestToken doInBackground(Void... voids) {
			RequestToken requestToken = null;
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(AppUtils
						.getTwitterConsumerKey(context));
				builder.setOAuthConsumerSecret(AppUtils
						.getTwitterConsumerSecret(context));
				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				twitter = factory.getInstance();

				// The callback given here is the URL that Twitter redirects to with the verifier
				// once the user approves.
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException te) {
				te.printStackTrace();
			}
			return requestToken;
		}
	}

	/**
	 * The future is complete when this runs, so getResult() returns at once. If the result carries
	 * KEY_INTENT, the user must act first, and the intent is started with
	 * REQUEST_CODE_GOOGLE_ACCOUNT. Otherwise rotation is restored, the token is kept in
	 * googleAuthToken and Google user info is fetched before the server login. On an exception the
	 * loading dialog goes and rotation is restored.
	 */
	final class AccountTokenCallback implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle extras = future.getResult();
				Intent intent = (Intent) extras.get(AccountManager.KEY_INTENT);
				if (intent != null) {
					// The user must approve first; onActivityResult then dismisses the spinner
					// and, if approval was given, reopens the account picker.
					startActivityForResult(intent, REQUEST_CODE_GOOGLE_ACCOUNT);
				} else {
					Bundle result = future.getResult();
					setAutoRotate(originalAutoRotate == 1);
					googleAuthToken = result.getString(AccountManager.KEY_AUTHTOKEN);

					// Chain: the user-info request, then googleTokenSuccessListener, then
					// loginGoogle, then the Google login listeners, then handleLoginResponse; the
					// spinner stays up until one of those listeners ends it.
					RequestManager.getGoogleUserInfo(TAG, googleAuthToken,
							googleTokenSuccessListener, googleTokenErrorListener);
				}
			} catch (OperationCanceledException e1) {
				e1.printStackTrace();
				// loadingDialog was assigned by the picker's OK handler before getAuthToken, so it
				// is set here.
				loadingDialog.dismiss();
				setAutoRotate(originalAutoRotate == 1);
			} catch (AuthenticatorException e1) {
				e1.printStackTrace();
				loadingDialog.dismiss();
				setAutoRotate(originalAutoRotate == 1);
			} catch (IOException e1) {
				e1.printStackTrace();
				loadingDialog.dismiss();
				setAutoRotate(originalAutoRotate == 1);
			}
		}
	}

	/**
	 * Runs the same account picker as the Google branch of onClick, and is called again after
	 * consent is granted; each change must go into both copies, which share selectedAccountIndex
	 * and originalAutoRotate.
	 */
	private void showAccountPicker() {
		setAutoRotate(true);

		final AccountManager manager = AccountManager.get(getActivity());
		final Account[] accounts = AppUtils
				.getGoogleAccounts(manager);
		final String[] accountNames = AppUtils.getAccountNames(accounts);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		selectedAccountIndex = 0;
		builder.setTitle(daoManager.getStringByKey("choose_google_account",
				language))
				.setSingleChoiceItems(accountNames, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectedAccountIndex = which;
							}
						})

				.setNegativeButton(
						daoManager.getStringByKey("cancel", language),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setAutoRotate(originalAutoRotate == 1);
								builder.create().dismiss();
							}
						})
				.setPositiveButton(
						daoManager.getStringByKey("ok", language),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// With no accounts, OK restores rotation and requests nothing.
								if (accounts.length == 0) {
									setAutoRotate(originalAutoRotate == 1);
									return;
								}
								Bundle options = new Bundle();
								loadingDialog = new LoadingDialog(getActivity());
								loadingDialog.show();
								manager.getAuthToken(
										accounts[selectedAccountIndex],
										"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
										options, getActivity(),
										new AccountTokenCallback(),
										new Handler());
							}
						})
				.create().show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void openWebDialog(String url) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// Back cancels the dialog, but a touch outside does not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		WebView webView = new WebView(context);
		webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL with a verifier parameter triggers the exchange; the callback-prefix
				// check happens later in the task.
				Uri parsedUrl = Uri.parse(url);
				String verifier = parsedUrl.getQueryParameter(OAUTH_VERIFIER);
				if (verifier != null) {
					view.stopLoading();
					// handle to get access token
					new TwitterAccessTokenTask().execute(url);
					dialog.dismiss();
				}
				// Returning false lets the WebView load every other URL itself; for the verifier
				// URL, loading has already been stopped and the dialog closed.
				return false;
			}
		});
		// JavaScript is turned on for the sign-in page, and the cache is off so each attempt loads
		// fresh.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.loadUrl(url);

		layout.addView(webView);

		dialog.setContentView(layout);
		dialog.show();
	}
	
	/**
	 * Shared by the Facebook, Twitter and Google success listeners: on success it stores the
	 * session, starts ChatService and closes the login screens; otherwise it shows the server's
	 * error.
	 */
	private void handleLoginResponse(JSONObject response) {
		boolean status = JsonParser.getBoolean(response, "status");
		int errorCode = JsonParser.getInt(response, "errorCode");
		// Falls back to the literal text Error when the response has no error field.
		String error = JsonParser.getStringOr(response, "error", "Error");
		
		if (status && errorCode == 0) {
			// The whole response is saved by AppUtils in an encrypted file named session.tordeRio
			// under the package name.
			AppUtils.writeEncryptedFile(context
					.getPackageName(), response
					.toString(),
					"session.tordeRio");

			JSONObject data = JsonParser.getJsonObject(response, "data");
			
			// The ralbetec block is optional; when present, it overwrites the temporary session
			// file.
			if (data.has("ralbetec")) {
				JSONObject accountData = JsonParser.getJsonObject(data, "ralbetec");
				AppUtils.overwriteEncryptedFile(accountData.toString(), FileUtils.TEMP_SESSION_FILE);
			}
				
			// Missing torderio fields are stored as empty strings, not left unset.
			JSONObject sessionData = JsonParser.getJsonObject(data, "torderio");
			
			sessionManager.setAccessToken(JsonParser.getStringOr(sessionData, "access_token", ""));
			sessionManager.setUserId(JsonParser.getStringOr(sessionData, "userId", ""));
			sessionManager.setExpiresIn(JsonParser.getStringOr(sessionData, "expires_in", ""));
			sessionManager.setUsername(JsonParser.getStringOr(sessionData, "fullname", ""));
			sessionManager.setAvatar(JsonParser.getStringOr(sessionData, "avatar", ""));
			sessionManager.markLoggedIn();
			// Marks this as a full login; the quick-login listener sets the flag to true instead.
			sessionManager.setQuickLogin(false);
			
			JSONObject subscription = JsonParser.getJsonObject(sessionData, "subscription");

			String host = JsonParser.getStringOr(subscription, "host", "");
			int port = JsonParser.getInt(subscription, "port");
			String encrypt =  JsonParser.getStringOr(subscription, "encrypt", "");
			String clientId =  JsonParser.getStringOr(subscription, "clientId", "");
			String publicKey = JsonParser.getStringOr(subscription, "publicKey", "");
			
			Intent chatServiceIntent = new Intent(context, ChatService.class);
			// ChatService is started only after the session fields above are set.
			context.startService(chatServiceIntent);
			
			// Welcome carries the stored name and avatar and is posted before the finish event.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getUsername(), sessionManager.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			// For example, status true with errorCode 3 and error "x" skips the storage block and
			// only shows "x".
			new ColoredToast(context, error).show();
		}
	}

	private Response.Listener<JSONObject> facebookLoginSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.logEvent(context, "Facebook login request success");

			// Dismissed before parsing, so the spinner closes whatever the response holds.
			loadingDialog.dismiss();

			// Same test as handleLoginResponse, so the tracked outcome matches what the user sees;
			// status true with errorCode 5 is tracked as an error and then shown as a toast.
			boolean status = JsonParser.getBoolean(response, "status");
			int errorCode = JsonParser.getInt(response, "errorCode");
			
			if (status && errorCode == 0) {
				requestManager.trackLoginEvent("login_facebook_success");
			} else {
				requestManager.trackLoginEvent("login_facebook_error");
			}
			
			handleLoginResponse(response);
		}
	};
	/**
	 * Network or HTTP failure of the Facebook server login: closes the spinner, tracks an error
	 * and shows the generic server message.
	 */
	private Response.ErrorListener facebookLoginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.logEvent(context, "Facebook login request error");

			error.printStackTrace();

			loadingDialog.dismiss();
			
			requestManager.trackLoginEvent("login_facebook_error");
			
			new ColoredToast(context, daoManager.getStringByKey(
					"msg_cant_connect_server", language)).show();
		}
	};
	/**
	 * Same sequence as the Facebook listener, tracked under the Twitter event names.
	 */
	private Response.Listener<JSONObject> twitterLoginSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.logEvent(context, "Twitter login request success");

			loadingDialog.dismiss();

			boolean status = JsonParser.getBoolean(response, "status");
			int errorCode = JsonParser.getInt(response, "errorCode");
			
			if (status && errorCode == 0) {
				requestManager.trackLoginEvent("login_twitter_success");
			} else {
				requestManager.trackLoginEvent("login_twitter_error");
			}

			handleLoginResponse(response);
		}
	};

	/**
	 * Twitter counterpart of the Facebook error listener.
	 */
	private Response.ErrorListener twitterLoginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.logEvent(context, "Twitter login request error");

			error.printStackTrace();

			loadingDialog.dismiss();
			
			requestManager.trackLoginEvent("login_twitter_error");
			
			new ColoredToast(context, daoManager.getStringByKey(
					"msg_cant_connect_server", language)).show();
		}
	};
	/**
	 * Final step of the Google chain, with the same dismiss, track and hand-off sequence as the
	 * other providers.
	 */
	private Response.Listener<JSONObject> googleLoginSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.logEvent(context, "Google login request success");

			loadingDialog.dismiss();

			boolean status = JsonParser.getBoolean(response, "status");
			int errorCode = JsonParser.getInt(response, "errorCode");
			
			if (status && errorCode == 0) {
				requestManager.trackLoginEvent("login_google_success");
			} else {
				requestManager.trackLoginEvent("login_google_error");
			}
			
			handleLoginResponse(response);
		}
	};
	/**
	 * Google counterpart of the other server-login error listeners.
	 */
	private Response.ErrorListener googleLoginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.logEvent(context, "Google login request error");

			error.printStackTrace();

			loadingDialog.dismiss();

			requestManager.trackLoginEvent("login_google_error");
			
			new ColoredToast(context, daoManager.getStringByKey(
					"msg_cant_connect_server", language)).show();
		}
	};

	/**
	 * Reached after the Google user-info request succeeds; it starts the server login with the
	 * stored token.
	 */
	private Response.Listener<JSONObject> googleTokenSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.logEvent(context, "GoogleAPI request success");

			// The user-info response is only logged; the server login uses googleAuthToken, not
			// this body.
			Logger.log(response.toString());

			try {
				// The spinner from the picker stays up; googleLoginSuccessListener or
				// googleLoginErrorListener dismisses it.
				requestManager.loginGoogle(TAG, googleAuthToken,
						googleLoginSuccessListener, googleLoginErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Closes the spinner when user info cannot be fetched; unlike the login listeners, it tracks
	 * no event, and rotation has already been restored by AccountTokenCallback.
	 */
	private Response.ErrorListener googleTokenErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.logEvent(context, "GoogleAPI request error");

			error.printStackTrace();

			loadingDialog.dismiss();

			new ColoredToast(context, daoManager.getStringByKey(
					"msg_cant_connect_server", language)).show();
		}
	};

	/**
	 * Parses the quick-login reply, which has its own shape: it is not passed to
	 * handleLoginResponse, uses a snake-case error key, and nests data in an array.
	 */
	private Response.Listener<JSONObject> quickLoginSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {

			Logger.logEvent(context, "quick login request success");

			loadingDialog.dismiss();

			boolean status = JsonParser.getBoolean(response, "status");
			// The key here is error_code, not the errorCode read by the other listeners.
			int errorCode = JsonParser.getInt(response, "error_code");

			if (status) {
				if (errorCode == 0) {
					requestManager.trackLoginEvent("login_quick_success");
					
					JSONArray dataArray = JsonParser.getJsonArray(response,
							"data");
					// Only the first element of the data array is used.
					JSONObject dataObject = JsonParser.getJsonObjectAt(dataArray, 0);
					
					JSONObject tokenObject = JsonParser.getJsonObject(dataObject, "token");


					sessionManager.markLoggedIn();
					// Quick login also stores a refresh token, but posts no Welcome event and does
					// not start ChatService.
					sessionManager.setQuickLogin(true);
					sessionManager.setUserId(JsonParser.getStringOr(dataObject, "user_id", ""));
					sessionManager.setUsername(JsonParser.getStringOr(dataObject, "username", ""));
					sessionManager.setAccessToken(JsonParser.getStringOr(tokenObject, "access_token", ""));
					sessionManager.setRefreshToken(JsonParser.getStringOr(tokenObject, "refresh_token", ""));
					sessionManager.setExpiresIn(JsonParser.getStringOr(tokenObject, "expires_in", ""));
					
					// This alone closes the login screens for quick login.
					EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
				} else {
					requestManager.trackLoginEvent("login_quick_error");
					
					new ColoredToast(context, daoManager.getStringByKey(
							"msg_cant_connect_server", language)).show();
				}
			} else {
				// A false status and a nonzero error code end the same way, with the generic
				// server message.
				requestManager.trackLoginEvent("login_quick_error");
				
				new ColoredToast(context, daoManager.getStringByKey(
						"msg_cant_connect_server", language)).show();
			}
		}
	};
	/**
	 * Closes the quick-login spinner, tracks an error and shows the generic server message.
	 */
	private Response.ErrorListener quickLoginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

			Logger.logEvent(context, "quick login request error");

			error.printStackTrace();

			loadingDialog.dismiss();
			
			requestManager.trackLoginEvent("login_quick_error");
			
			new ColoredToast(context, daoManager.getStringByKey(
					"msg_cant_connect_server", language)).show();
		}
	};
}
