/*
 * Builds the sign-in screen as a view tree in code and drives five sign-in flows from onClick:
 * username and password, quick login, and Facebook, Google and Twitter, each ending in a LoginApi
 * request whose Volley listener dismisses the progress dialog shown for it. The social flows first
 * get a provider token: Facebook through facebookSessionCallback on the active session, Google
 * through AccountManager, the picker listeners and GoogleTokenCallback, and Twitter through
 * TwitterRequestTokenTask, a WebView dialog watched by OAuthWebViewClient, and
 * TwitterAccessTokenTask. Success replies from the password and social logins go through
 * handleLoginResponse, which saves the reply and session fields and starts ChatService, while
 * quick login writes its own fields. The Google flow forces system auto-rotation on until its
 * cancel, token, failure or refused-consent path writes back originalAutoRotation.
 */
package com.torderio.android.home;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;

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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.LoginApi;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppSettings;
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
 * Login screen with username and password, quick login, and Facebook, Google and Twitter sign-in.
 * All views are built in code. Every successful path ends by posting
 * TordeRioEvent.FinishTordeRioActivity.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Passed as the first argument of each LoginApi request call in this class: quickLogin, login,
     * getGoogleUserInfo and the three social logins.
     */
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Request code for the Google consent activity started by GoogleTokenCallback.
     * onActivityResult matches it to dismiss the dialog and then either reopen the picker or
     * restore rotation.
     */
    private static final int ACCOUNT_REQUEST_CODE = 10;
    /**
     * Query parameter read from the Twitter callback URL in TwitterAccessTokenTask.
     * OAuthWebViewClient checks the same name as its own literal, so the two must stay equal.
     */
    private static final String OAUTH_VERIFIER_PARAM = "oauth_verifier";
    /**
     * Given as the OAuth callback when the Twitter request token is fetched.
     * TwitterAccessTokenTask only exchanges a URL that starts with this prefix, so changing it
     * affects both steps.
     */
    private static final String CALLBACK_URL = "exampleapp://callback";

    /**
     * Set from getActivity() in onCreate. Views, toasts, settings reads and writes, and the web
     * dialog all use it, so nothing here works before onCreate has run.
     */
    private Context context;
    private TextView forgotPasswordText;
	private TextView getTordeRioText;
    /**
     * Package-private so AccountConfirmListener can create and show it. Every flow that sends a
     * request assigns a new dialog here, and each listener dismisses whatever this field holds
     * when the reply arrives.
     */
    LoadingDialog progressDialog;
	
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button quickLoginButton;
    private ImageView facebookButton;
    private ImageView googleButton;
    private ImageView twitterButton;

    /**
     * Set in GoogleTokenCallback before the user-info request. googleApiSuccessListener reads it
     * afterwards to send the backend Google login.
     */
    private String googleAuthToken;
    /**
     * Index into the accounts array given to AccountConfirmListener. AccountChoiceListener writes
     * it; each picker sets it to 0 to match the item pre-checked in it.
     */
    int selectedAccountIndex;
    /**
     * System ACCELEROMETER_ROTATION value seen when the fragment was first created; 1 means on. It
     * is restored by comparing with 1 after the Google picker forces rotation on.
     */
    int originalAutoRotation;
    
    // Twitter
    private Twitter twitter;
    /**
     * Set in TwitterRequestTokenTask.onPostExecute, and null when fetching the token failed.
     * TwitterAccessTokenTask uses it together with the twitter instance made in that same task to
     * exchange the verifier.
     */
    private RequestToken twitterRequestToken;
    
    private LoginApi loginService;
    private DaoManager daoManager;
    /**
     * AppSettings store that receives the user id, name and tokens, from the quick-login listener
     * or from handleLoginResponse.
     */
    private AppSettings session;

    /**
     * Read once in onCreate. Every label and message is looked up in daoManager under this
     * language, so a language change shows only in a newly created fragment.
     */
    private String language;

    public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
        // Read before the Google flow can change the setting, so it holds the user's own value. It
        // is 0 when the setting is absent. A recreated fragment keeps the value saved in onSaveInstanceState(), as
        // the Google flow may have forced rotation on by then.
        originalAutoRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (savedInstanceState != null) {
            originalAutoRotation = savedInstanceState.getInt("originalAutoRotation", originalAutoRotation);
        }

		// These three shared instances are initialised with this context here. onCreateView
		// depends on daoManager and language already being set, which the fragment lifecycle
		// guarantees because onCreate runs first.
		loginService = LoginApi.getInstance().init(context);
        daoManager = DaoManager.getInstance(context);
        session = AppSettings.getInstance().init(context);
        language = session.getLanguage();
        
        // Facebook
        com.ralbetec.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        
        // With no current fbSession, one is restored from savedInstanceState (filled in onSaveInstanceState()) or
        // else built new, then made the active session. An existing fbSession that is not closed
        // is closed and replaced by a new one.
        Session fbSession = Session.getActiveSession();
        if(fbSession == null) {
        	Logger.log("Session null");
	        if(savedInstanceState != null){
	            fbSession = Session.restoreSession(getActivity(),facebookSessionCallback,savedInstanceState);
	        }
	        if(fbSession == null){
	            fbSession = new Session(getActivity());
	        }
	        Session.setActiveSession(fbSession);
        } else {
        	Logger.log("Session not null");
        	// A session that is already closed is left active as it is. A later Facebook tap finds
        	// isClosed() true and reopens it through openActiveSession.
        	if(!fbSession.isClosed()) {
        		Logger.log("fb logout");
        		fbSession.closeAndClearTokenInformation();
        		Session.setActiveSession(new Session(getActivity()));
        	}
        }

	}

    /**
     * Writes 1 or 0 to the system setting. It is public so the picker listeners can call it. The
     * Google flow passes true to force rotation on, and originalAutoRotation == 1 to put the
     * user's value back.
     */
    @SuppressWarnings("deprecation")
	public final void setAccelerometerRotation(boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /**
     * Reads the same setting with the same default of 0 that onCreate uses.
     */
    @SuppressWarnings("deprecation")
    private int getAccelerometerRotation() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sizes in pixels. The outer rows use smallPadding * 2 as their side margins, so with a
		// smallPadding of 16 px each row sits 32 px in from both edges.
		int iconSize = DeviceUtils.dpToPx(context, 48);
        int smallPadding = DeviceUtils.dpToPx(context, 8);

        // Root column. The four rows appear top to bottom in the order of the addView calls at the
        // end: credentials box, login buttons, social icons, text links.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams =  new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        // RelativeLayout that holds a divider, the logo and the two inputs. Children are placed by
        // the rules on their layout params, not by the order they are added.
        RelativeLayout userContainerLayout = new RelativeLayout(context);
        ViewUtils.setBackgroundAsset(context, userContainerLayout, daoManager, "com_torderio_btn_white.9.png");
        LinearLayout.LayoutParams userLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        userLayoutParams.setMargins(smallPadding * 2, smallPadding, smallPadding * 2, 0);
        userContainerLayout.setLayoutParams(userLayoutParams);

        View middleView = new View(context);
        ViewUtils.setTransparentBackground(middleView);
        middleView.setBackgroundColor(Color.parseColor("#8e8e93"));
        // A height of 1 is in raw pixels, not dp. Centred vertically, it draws the line between
        // the username row and the password row.
        RelativeLayout.LayoutParams middleViewLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, 1);
        middleViewLayoutParams.addRule(CENTER_VERTICAL);
        middleView.setLayoutParams(middleViewLayoutParams);

        ImageView logoImageView = new ImageView(context);
        // The logo needs an id because both inputs are placed LEFT_OF it by id. Without the id
        // those rules could not resolve.
        ViewUtils.assignId(logoImageView);
        ViewUtils.setTransparentBackground(logoImageView);
        ViewUtils.setImageAsset(logoImageView, daoManager, "circle_ralbetec.png");
        // A square of iconSize at the right edge, centred vertically across the two input rows.
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        logoLayoutParams.setMargins(smallPadding / 2, 0, smallPadding, 0);
        logoLayoutParams.addRule(CENTER_VERTICAL);
        logoLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        logoImageView.setLayoutParams(logoLayoutParams);

        usernameInput = new EditText(context);
        // The username field gets an id for passwordInput's BELOW rule. passwordInput gets none
        // because no rule refers to it.
        ViewUtils.assignId(usernameInput);
        ViewUtils.setTransparentBackground(usernameInput);
        ViewUtils.setBackgroundDrawable(usernameInput, null);
        ViewUtils.setLeftDrawableAsset(context, usernameInput, daoManager, "ic_sdk_username.png");
        usernameInput.setCompoundDrawablePadding(smallPadding);
        usernameInput.setHint(daoManager.getStringByKey("username", language));
        usernameInput.setTextColor(Color.BLACK);
        usernameInput.setHintTextColor(Color.parseColor("#8e8e93"));
        usernameInput.setTextSize(14);
        // Each input is iconSize tall, so the box wraps two rows and the centred divider falls
        // between them.
        RelativeLayout.LayoutParams usernameInputLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, iconSize);
        usernameInputLayoutParams.addRule(LEFT_OF, logoImageView.getId());
        usernameInput.setLayoutParams(usernameInputLayoutParams);

        passwordInput = new EditText(context);
        ViewUtils.setTransparentBackground(passwordInput);
        ViewUtils.setBackgroundDrawable(passwordInput, null);
        ViewUtils.setLeftDrawableAsset(context, passwordInput, daoManager, "ic_sdk_password.png");
        passwordInput.setCompoundDrawablePadding(smallPadding);
        passwordInput.setHint(daoManager.getStringByKey("password", language));
        passwordInput.setTextColor(Color.BLACK);
        passwordInput.setHintTextColor(Color.parseColor("#8e8e93"));
        passwordInput.setTextSize(14);
        // Combining the text class with the password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RelativeLayout.LayoutParams passwordInputLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, iconSize);
        passwordInputLayoutParams.addRule(LEFT_OF, logoImageView.getId());
        passwordInputLayoutParams.addRule(BELOW, usernameInput.getId());
        passwordInput.setLayoutParams(passwordInputLayoutParams);

        userContainerLayout.addView(middleView);
        userContainerLayout.addView(logoImageView);
        userContainerLayout.addView(usernameInput);
        userContainerLayout.addView(passwordInput);

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The row is iconSize tall. Each button has width 0 and weight 1, so the two split the
        // width evenly. Their inner margins of smallPadding / 2 add up to one smallPadding gap;
        // with 16 px that is 8 + 8.
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, iconSize);
        buttonsLayoutParams.setMargins(smallPadding * 2, smallPadding, smallPadding * 2, 0);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        quickLoginButton = new Button(context);
        ViewUtils.setBackgroundAsset(context, quickLoginButton, daoManager, "com_torderio_btn_white.9.png");
        quickLoginButton.setText(daoManager.getStringByKey("quick_login", language));
        quickLoginButton.setTextColor(Color.parseColor("#8e8e93"));
        quickLoginButton.setTextSize(14);
        quickLoginButton.setTypeface(quickLoginButton.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams quickLoginButtonLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        quickLoginButtonLayoutParams.setMargins(0, 0, smallPadding / 2, 0);
        quickLoginButton.setLayoutParams(quickLoginButtonLayoutParams);
        // Every clickable view registers this fragment twice: as click listener, for the flow
        // dispatch in onClick, and as touch listener, for the press dimming in onTouch.
        quickLoginButton.setOnClickListener(this);
        quickLoginButton.setOnTouchListener(this);

        loginButton = new Button(context);
        ViewUtils.setBackgroundAsset(context, loginButton, daoManager, "com_torderio_btn_blue.9.png");
        loginButton.setText(daoManager.getStringByKey("login", language));
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(14);
        loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams loginButtonLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        loginButtonLayoutParams.setMargins(smallPadding / 2, 0, 0, 0);
        loginButton.setLayoutParams(loginButtonLayoutParams);
        loginButton.setOnClickListener(this);
        loginButton.setOnTouchListener(this);

        buttonsLayout.addView(quickLoginButton);
        buttonsLayout.addView(loginButton);

        LinearLayout socialsLayout = new LinearLayout(context);
        socialsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams socialsLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, iconSize);
        socialsLayoutParams.setMargins(smallPadding * 2, smallPadding, smallPadding * 2, 0);
        socialsLayout.setLayoutParams(socialsLayoutParams);

        facebookButton = new ImageView(context);
        // FIT_XY stretches each icon to fill its equal third of the row, whatever the image's own
        // proportions.
        facebookButton.setScaleType(ScaleType.FIT_XY);
        ViewUtils.setImageAsset(facebookButton, daoManager, "com_torderio_btn_facebook.png");
        LinearLayout.LayoutParams facebookButtonLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        // Facebook has a right margin of smallPadding, Google has one on both sides and Twitter
        // has a left one. Each gap between icons is therefore 2 * smallPadding, for example 32 px
        // with a padding of 16 px.
        facebookButtonLayoutParams.setMargins(0, 0, smallPadding, 0);
        facebookButton.setLayoutParams(facebookButtonLayoutParams);
        facebookButton.setClickable(true);
        facebookButton.setOnClickListener(this);
        facebookButton.setOnTouchListener(this);

        googleButton = new ImageView(context);
        googleButton.setScaleType(ScaleType.FIT_XY);
        ViewUtils.setImageAsset(googleButton, daoManager, "com_torderio_btn_google.png");
        LinearLayout.LayoutParams googleButtonLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        googleButtonLayoutParams.setMargins(smallPadding, 0, smallPadding, 0);
        googleButton.setLayoutParams(googleButtonLayoutParams);
        googleButton.setClickable(true);
        googleButton.setOnClickListener(this);
        googleButton.setOnTouchListener(this);

        twitterButton = new ImageView(context);
        twitterButton.setScaleType(ScaleType.FIT_XY);
        ViewUtils.setImageAsset(twitterButton, daoManager, "com_torderio_btn_twitter.png");
        LinearLayout.LayoutParams twitterButtonLayoutParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        twitterButtonLayoutParams.setMargins(smallPadding, 0, 0, 0);
        twitterButton.setLayoutParams(twitterButtonLayoutParams);
        twitterButton.setClickable(true);
        twitterButton.setOnClickListener(this);
        twitterButton.setOnTouchListener(this);

        socialsLayout.addView(facebookButton);
        socialsLayout.addView(googleButton);
        socialsLayout.addView(twitterButton);

        LinearLayout extrasLayout = new LinearLayout(context);
        extrasLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams extrasLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // This is the only row with a bottom margin, which leaves space below the last row.
        extrasLayoutParams.setMargins(smallPadding * 2, smallPadding, smallPadding * 2, smallPadding);
        extrasLayout.setLayoutParams(extrasLayoutParams);

        forgotPasswordText = new TextView(context);
        forgotPasswordText.setText(daoManager.getStringByKey("forgot", language));
        forgotPasswordText.setTextColor(Color.parseColor("#8e8e93"));
        forgotPasswordText.setTextSize(14);
        forgotPasswordText.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives each of the two links half of the row, with its text
        // centred.
        forgotPasswordText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        forgotPasswordText.setClickable(true);
        forgotPasswordText.setOnClickListener(this);
        forgotPasswordText.setOnTouchListener(this);
        
        getTordeRioText = new TextView(context);
        getTordeRioText.setText(daoManager.getStringByKey("get_torderio", language));
        getTordeRioText.setTextColor(Color.parseColor("#8e8e93"));
        getTordeRioText.setTextSize(14);
        getTordeRioText.setGravity(Gravity.CENTER);
        getTordeRioText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        getTordeRioText.setClickable(true);
        getTordeRioText.setOnClickListener(this);
        getTordeRioText.setOnTouchListener(this);

        extrasLayout.addView(forgotPasswordText);
        extrasLayout.addView(getTordeRioText);

        layout.addView(userContainerLayout);
        layout.addView(buttonsLayout);
        layout.addView(socialsLayout);
        layout.addView(extrasLayout);
		return layout;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Handle facebook login
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Every activity result is passed to the active session, whatever its request code.
    	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    	// The Google consent is over: once granted, the picker asks for the token again; refused,
    	// the flow ends. A recreated fragment has no dialog of its own.
    	if (requestCode == ACCOUNT_REQUEST_CODE) {
    		// This is the dialog that AccountConfirmListener showed before the token request,
    		// still up while the consent screen was open.
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		// A granted consent reopens the picker instead of reusing the earlier account, so the
    		// user picks again and a fresh getAuthToken call follows.
    		if (resultCode == Activity.RESULT_OK) {
    			showGoogleAccountPicker();
    		} else {
    			setAccelerometerRotation(originalAutoRotation == 1);
    		}
    	}
	}

    /**
     * onStart() and onStop() pass the same facebookSessionCallback field to the active session; keep the two paired.
     */
    @Override
	public void onStart() {
    	super.onStart();
        Session.getActiveSession().addCallback(facebookSessionCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
        // Removes the same callback instance that onStart added, so the fragment hears session
        // changes only between onStart and onStop.
        Session.getActiveSession().removeCallback(facebookSessionCallback);
		
	    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Saved here so onCreate() can hand the bundle back to Session.restoreSession(getActivity(), facebookSessionCallback,
        // savedInstanceState) when the fragment is recreated.
        Session.saveSession(Session.getActiveSession(), outState);
        // Saved under the key that onCreate reads back, so a recreated fragment still restores the
        // user's own rotation value, not the forced one.
        outState.putInt("originalAutoRotation", originalAutoRotation);
	}
	
	/**
	 * ==================================================================================
	 * 
	 * Listeners
	 * 
	 * ==================================================================================
	 */
	
	@Override
	public void onClick(View view) {
		// Quick login
		if (view == quickLoginButton) {
			try {
				// The shared dialog is dismissed by quickLoginSuccessListener or
				// quickLoginErrorListener.
				progressDialog = new LoadingDialog(context);
				progressDialog.show();

				loginService.quickLogin(TAG, quickLoginSuccessListener,
						quickLoginErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
			}
        }
		// Login with username and password 
		else if (view == loginButton) {
			// validateLoginInput returns an empty string only when both fields have text. Any
			// other result is the localized message shown in the toast below.
			String errorMsg = validateLoginInput(usernameInput.getText().toString(), passwordInput.getText().toString());
			
			if (TextUtils.isEmpty(errorMsg)) {
				progressDialog = new LoadingDialog(context);
				progressDialog.show();
				
				try {
					loginService.login(TAG, usernameInput.getText().toString(), passwordInput.getText().toString(),
							loginSuccessListener,
							loginErrorListener);
					
					// Recorded right after the login request call returns, before any reply. The
					// listeners record login_success or login_error later.
					loginService.trackLoginEvent("login");

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				new ColoredToast(context, errorMsg).show();
			}
		} 
		// Forgot password
		else if (view == forgotPasswordText) {
			loginService.trackLoginEvent("forgot_password");
			// Opens the backend base URL plus /forgot_password in whatever app handles ACTION_VIEW
			// for that address.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.getBaseUrl() + "/forgot_password"));
		    startActivity(intent);
		}
		// Get Torderio
		else if (view == getTordeRioText) {
        	loginService.trackLoginEvent("get_torderio");

        	Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        	// A market: URI, which is handled by an app-store app on the device.
        	goToMarket.setData(Uri.parse("market://details?id=com.ralbetec.torderio"));
        	startActivity(goToMarket);
        }
		// Connect with Facebook
		else if (view == facebookButton) {
			loginService.trackLoginEvent("login_facebook");

			Session fbSession = Session.getActiveSession();

			// If fbSession is opened or closed, openActiveSession(getActivity(), facebookSessionCallback) is used.
			// Otherwise an open request for this fragment is built, asking only for the "email"
			// permission.
			if (fbSession.isOpened() || fbSession.isClosed()) {
				Logger.log("Session openActive");
				Session.openActiveSession(getActivity(), facebookSessionCallback);
			} else {
				Logger.log("Session open4Read");
				List<String> permissions = Arrays.asList("email");
				Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions(permissions).setCallback(facebookSessionCallback);
                // Both paths report session state changes to facebookSessionCallback, which sends
                // the backend Facebook login once the state is opened.
                fbSession.openForRead(openRequest);
			}
		}
		// Connect with Google+
		else if (view == googleButton) {
			loginService.trackLoginEvent("login_google");

			// Rotation is forced on while the Google picker is shown. AccountCancelListener,
			// GoogleTokenCallback or a refused consent sets it back to originalAutoRotation.
			setAccelerometerRotation(true);

			AccountManager accountManager = AccountManager.get(getActivity());
			// When no accounts come back, the list is empty and OK in AccountConfirmListener only
			// restores rotation.
			Account[] accounts = AppUtils.getGoogleAccounts(accountManager);
			String[] accountNames = AppUtils.getAccountNames(accounts);

			// This is the same dialog that showGoogleAccountPicker() builds when a granted consent
			// reopens the picker.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Item 0 starts checked, and so does selectedAccountIndex; it only changes when an item
			// is tapped.
			selectedAccountIndex = 0;
			// The positive button receives the accounts array whose order matches accountNames, so
			// a row index is also an account index. AccountCancelListener receives the builder
			// itself.
			builder.setTitle(daoManager.getStringByKey("choose_google_account", language))
					.setSingleChoiceItems(accountNames, 0, new AccountChoiceListener(LoginFragment.this))
					.setNegativeButton(daoManager.getStringByKey("cancel", language),
							new AccountCancelListener(LoginFragment.this, builder))
					.setPositiveButton(daoManager.getStringByKey("ok", language),
							new AccountConfirmListener(LoginFragment.this, accountManager, accounts)).create().show();
		}
		// Connect with Twitter
		else if (view == twitterButton) {
			loginService.trackLoginEvent("login_twitter");

			// The request token is fetched off the UI thread and the sign-in page is shown
			// afterwards. The flow continues in OAuthWebViewClient and TwitterAccessTokenTask.
			new TwitterRequestTokenTask().execute();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dim the view while it is pressed
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			ViewHelper.setAlpha(v,0.7f);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			ViewHelper.setAlpha(v,1f);
		}
		// Returning false leaves the event unconsumed, so the view's own click handling runs and
		// onClick is still called.
		return false;
	}
	
    /**
     * Handle Quick login success response
     */
	private Response.Listener<JSONObject> quickLoginSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "quick login request success");

            progressDialog.dismiss();

            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "error_code");

            // Success needs status true and an error_code of 0. The user is the first element of
            // the data array, and the tokens come from that user's token object.
            if (status && errorCode == 0) {
                JSONArray data = JsonParser.getJsonArray(response, "data");
                JSONObject user = JsonParser.getJsonObjectAt(data, 0);
                JSONObject credential = JsonParser.getJsonObject(user, "token");

                // Quick login writes the session fields here rather than through
                // handleLoginResponse. So no session file is written, ChatService is not started,
                // no Welcome event is posted, and the quick-login flag is set to true. Missing
                // keys are stored as empty strings.
                session.updateLoginState();
                session.setQuickLogin(true);
                session.setUserId(JsonParser.getStringOr(user, "user_id", ""));
                session.setUserName(JsonParser.getStringOr(user, "username", ""));

                session.setAccessToken(JsonParser.getStringOr(credential, "access_token", ""));
                session.setRefreshToken(JsonParser.getStringOr(credential, "refresh_token", ""));
                session.setExpiresIn(JsonParser.getStringOr(credential, "expires_in", ""));

                EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
            } else {
                new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
            }
        }
    };

    /**
     * Handle Quick login error response
     */
    private Response.ErrorListener quickLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "quick login request error");
            Logger.log("Request error: " + error.getMessage());

            // Unlike the other error listeners, this one shows no message: the user only sees the
            // dialog close.
            progressDialog.dismiss();
        }
    };
    
    /**
     * Handle Google API success response
     */
	private Response.Listener<JSONObject> googleApiSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "GoogleAPI request success");
            Logger.log(response.toString());

            try {
				// The user-info reply above is only logged. The backend login is sent with
				// googleAuthToken, and the dialog shown by AccountConfirmListener stays up until a
				// Google login listener dismisses it.
				loginService.loginGoogle(TAG, googleAuthToken, googleLoginSuccessListener, googleLoginErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
			}
        }
    };

    /**
     * Handle Google API error response
     */
    private Response.ErrorListener googleApiErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "GoogleAPI request error");
            Logger.log("Request error: " + error.getMessage());

            // Ends the Google flow at the user-info step by closing the dialog that
            // AccountConfirmListener opened.
            progressDialog.dismiss();

            new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };
    
    /**
     * Handle Google login success response
     */
    private Response.Listener<JSONObject> googleLoginSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "Google login request success");

            progressDialog.dismiss();

            // Check status and error code
            boolean status = JsonParser.getBoolean(response, "status");
            // These two fields only choose which tracking event is recorded. handleLoginResponse
            // checks them again to decide whether the sign-in succeeded.
            int errorCode = JsonParser.getInt(response, "errorCode");

            if (status && errorCode == 0) {
				loginService.trackLoginEvent("login_google_success");
			} else {
				loginService.trackLoginEvent("login_google_error");
			}
            
            handleLoginResponse(response);
        }
    };

    /**
     * Handle Google login error response
     */
    private Response.ErrorListener googleLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "Google login request error");
            Logger.log("Request error: " + error.getMessage());

            // Closes the dialog that has been up since AccountConfirmListener, records the error
            // event and shows the generic server message.
            progressDialog.dismiss();

			loginService.trackLoginEvent("login_google_error");
			
            new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };
    
    /**
     * Handle Facebook login success response
     */
    private Response.Listener<JSONObject> facebookLoginSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "Facebook login request success");

            // Closes the dialog that facebookSessionCallback showed when the session opened.
            progressDialog.dismiss();

            // Check status and error code
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");

            if (status && errorCode == 0) {
				loginService.trackLoginEvent("login_facebook_success");
			} else {
				loginService.trackLoginEvent("login_facebook_error");
			}
            
            // As with Google, the tracking choice above does not affect what happens next;
            // handleLoginResponse decides.
            handleLoginResponse(response);
        }
    };

    /**
     * Handle Facebook login error response
     */
    private Response.ErrorListener facebookLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "Facebook login request error");
            Logger.log("Request error: " + error.getMessage());

            // Same handling as the Google error listener, for the dialog opened by
            // facebookSessionCallback.
            progressDialog.dismiss();

			loginService.trackLoginEvent("login_facebook_error");
			
            new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    /**
     * Handle Twitter login success response
     */
    private Response.Listener<JSONObject> twitterLoginSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "Twitter login request success");

            // Closes the dialog that TwitterAccessTokenTask showed before sending the tokens.
            progressDialog.dismiss();

            // Check status and error code
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");

            if (status && errorCode == 0) {
				loginService.trackLoginEvent("login_twitter_success");
			} else {
				loginService.trackLoginEvent("login_twitter_error");
			}
            
            handleLoginResponse(response);
        }
    };

    /**
     * Handle Twitter login error response
     */
    private Response.ErrorListener twitterLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "Twitter login request error");
            Logger.log("Request error: " + error.getMessage());

            // Closes the TwitterAccessTokenTask dialog, records the error event and shows the
            // generic message.
            progressDialog.dismiss();

			loginService.trackLoginEvent("login_twitter_error");
			
            new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };
    
    /**
     * Handle login with username and password success response
     */
    private Response.Listener<JSONObject> loginSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logEvent(context, "Login request success");

            // Closes the dialog that onClick showed for the login button after validation passed.
            progressDialog.dismiss();

            // Check status and error code
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");

            if (status && errorCode == 0) {
				loginService.trackLoginEvent("login_success");
			} else {
				loginService.trackLoginEvent("login_error");
			}
            
            handleLoginResponse(response);
        }
    };

    /**
     * Handle login with username and password error response
     */
    private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logEvent(context, "Login request error");
            Logger.log("Request error: " + error.getMessage());

            // A network or server failure, unlike a reply with an error code, always shows the
            // generic message rather than the server's error text.
            progressDialog.dismiss();

			loginService.trackLoginEvent("login_error");
			
            new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };
    
    /**
     * ==================================================================================
     * 
     * Google+ Handler
     * 
     * ==================================================================================
     */

    final class GoogleTokenCallback implements AccountManagerCallback<Bundle> {
        /**
         * Runs on the Handler given to getAuthToken once the request is done. getResult() then
         * returns the bundle, or throws if the request was cancelled or failed.
         */
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                // An intent in the result means the account needs user approval. It is started
                // under ACCOUNT_REQUEST_CODE, the dialog stays up, and the flow resumes in
                // onActivityResult.
                if (intent != null) {
                    // The user still has to grant access
                    startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
                } else {
                    // The future is already complete, so this call returns the same bundle again.
                    Bundle result = future.getResult();

                    // Rotation goes back to the value read in onCreate() once a token is in hand.
                    setAccelerometerRotation(originalAutoRotation == 1);

                    googleAuthToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                    // The token is first used for the Google user-info request.
                    // googleApiSuccessListener then sends the backend login with the same token.
                    loginService.getGoogleUserInfo(TAG, googleAuthToken, googleApiSuccessListener, googleApiErrorListener);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                // Each failure closes the dialog and restores rotation without showing any
                // message.
                progressDialog.dismiss();
                setAccelerometerRotation(originalAutoRotation == 1);
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                setAccelerometerRotation(originalAutoRotation == 1);
            } catch (IOException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                setAccelerometerRotation(originalAutoRotation == 1);
            }
        }
    }
    
	/**
	 * Called from onActivityResult after consent is granted. It forces rotation on again, loads
	 * the accounts afresh and resets the selection to the first row before showing the picker.
	 */
	private void showGoogleAccountPicker() {
		setAccelerometerRotation(true);
	
		AccountManager accountManager = AccountManager.get(getActivity());
		Account[] accounts = AppUtils.getGoogleAccounts(accountManager);
		String[] accountNames = AppUtils.getAccountNames(accounts);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		selectedAccountIndex = 0;
		builder.setTitle(daoManager.getStringByKey("choose_google_account", language))
				.setSingleChoiceItems(accountNames, 0, new AccountChoiceListener(LoginFragment.this))
				.setNegativeButton(daoManager.getStringByKey("cancel", language),
						new AccountCancelListener(LoginFragment.this, builder))
				.setPositiveButton(daoManager.getStringByKey("ok", language),
						new AccountConfirmListener(LoginFragment.this, accountManager, accounts)).create().show();
	}

    /**
     * ==================================================================================
     * 
     * Twitter Handler
     * 
     * ==================================================================================
     */
    
    /**
     * Twitter request token
     */
    private final class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        /**
         * A dialog owned by the task. Inside the task this name refers to it and not to the
         * fragment's progressDialog field.
         */
        private LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new LoadingDialog(getActivity());
            progressDialog.show();
        }

        @Override
        protected RequestToken doInBackground(Void... params) {
            // Stays null when a TwitterException is caught, which makes onPostExecute show the
            // Twitter error message.
            RequestToken requestToken = null;
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                // A new Twitter instance is built on each attempt and stored in the fragment
                // field, so TwitterAccessTokenTask can later use the same instance along with the
                // matching request token.
                builder.setOAuthConsumerKey(AppUtils.getTwitterConsumerKey(context));
                builder.setOAuthConsumerSecret(AppUtils.getTwitterConsumerSecret(context));
                Configuration configuration = builder.build();

                TwitterFactory factory = new TwitterFactory(configuration);
                twitter = factory.getInstance();
                // The callback URL is registered here; after sign-in the page redirects to it with
                // the oauth_verifier parameter that OAuthWebViewClient looks for.
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                e.printStackTrace();
            }

            return requestToken;
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            super.onPostExecute(requestToken);

            // Stored even when it is null, so it replaces any token left from an earlier attempt.
            twitterRequestToken = requestToken;

            progressDialog.dismiss();

            if (requestToken != null) {
                // The sign-in page opens in the full-screen web dialog built by showWebDialog.
                showWebDialog(requestToken.getAuthenticationURL());
            } else {
                new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language)).show();
            }
        }
    }
    
    /**
     * Twitter callback
     */
    final class TwitterAccessTokenTask extends AsyncTask<String, Integer, AccessToken> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AccessToken doInBackground(String... args) {
            // args[0] is the full redirect URL that OAuthWebViewClient passes in.
            Uri uri = Uri.parse(args[0]);
            AccessToken accessToken = null;

            if (uri != null) {
                try {
                    // Only URLs starting with CALLBACK_URL are exchanged. Any other URL gives a
                    // null token and the Twitter error message in onPostExecute.
                    if (uri.toString().startsWith(CALLBACK_URL)) {
                        String verifier = uri.getQueryParameter(OAUTH_VERIFIER_PARAM);
                        // Needs twitter and twitterRequestToken from TwitterRequestTokenTask, so
                        // that task must have finished on this fragment first.
                        accessToken = twitter.getOAuthAccessToken(twitterRequestToken, verifier);
                    }
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }

            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            super.onPostExecute(accessToken);

            if (accessToken == null) {
                new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language)).show();
                return;
            }

            try {
                // The task has no dialog of its own, so this is the fragment's shared field,
                // dismissed by the Twitter login listeners.
                progressDialog = new LoadingDialog(context);
                progressDialog.show();

                // The backend receives both the token and the token secret.
                loginService.loginTwitter(TAG, accessToken.getToken(), accessToken.getTokenSecret(), twitterLoginSuccessListener, twitterLoginErrorListener);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A full-screen, untitled dialog that the back button can close but a touch outside cannot.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebDialog(String url) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout rootLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams rootLayoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);

        WebView webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient ());
        // OAuthWebViewClient receives the dialog so it can close it once the verifier shows up in
        // a redirect.
        webView.setWebViewClient(new OAuthWebViewClient(this, dialog));
        // JavaScript is enabled for the provider's sign-in page, and SINGLE_COLUMN layout fits it
        // to the dialog's width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(url);

        rootLayout.addView(webView);

        dialog.setContentView(rootLayout);
        dialog.show();
    }
    
    /**
     * ==================================================================================
     * 
     * Facebook Callback
     * 
     * ==================================================================================
     */
    
    private Session.StatusCallback facebookSessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session fbSession, SessionState state, Exception exception) {
			Logger.logEvent(context, "Facebook Session status callback");
			Logger.log("FB Status " + state.name());
			
			// Only when state.isOpened() holds is the backend login sent, with fbSession.getAccessToken() as the
			// token. Other states are only logged.
			if(state.isOpened()){
				facebookToken = fbSession.getAccessToken();
				
				// Dismissed by facebookLoginSuccessListener or facebookLoginErrorListener.
				progressDialog = new LoadingDialog(getActivity());
				progressDialog.show();
						
				try {
					loginService.loginFacebook(TAG, facebookToken, facebookLoginSuccessListener, facebookLoginErrorListener);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Holds the last Facebook token sent to the backend. It is declared after the callback that
	 * assigns it, which Java allows because the assignment is inside a method body.
	 */
	private String facebookToken;
    
	/**
	 * Shared by the password, Google, Facebook and Twitter success listeners. A reply succeeds
	 * only with status true and errorCode 0. For example, status true, errorCode 3 and error "Bad
	 * password" shows the toast "Bad password"; with no error key the toast shows "Error".
	 */
	private void handleLoginResponse(JSONObject response) {
		
        boolean status = JsonParser.getBoolean(response, "status");
        int errorCode = JsonParser.getInt(response, "errorCode");
        String errorMsg = JsonParser.getStringOr(response, "error", "Error");

        if (status && errorCode == 0) {
        	
        	// Write the result to the session file
        	AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(),
            				"session.tordeRio");
        	
        	// The "ralbetec" block is optional and, when present, overwrites ACCOUNT_DATA_FILE. The
        	// "torderio" block supplies the session fields.
        	JSONObject data = JsonParser.getJsonObject(response, "data");
	        
	        if (data.has("ralbetec")) {
	        	JSONObject accountData = JsonParser.getJsonObject(data, "ralbetec");
	        	
	        	AppUtils.overwriteEncryptedFile(accountData.toString(), AppConstants.ACCOUNT_DATA_FILE);
	        }
	        
	        // Maps access_token, userId, expires_in, fullname and avatar from the torderio block
	        // into the session. Any missing key is stored as an empty string.
	        JSONObject torderio = JsonParser.getJsonObject(data, "torderio");
            session.setAccessToken(JsonParser.getStringOr(torderio, "access_token", ""));
            session.setUserId(JsonParser.getStringOr(torderio, "userId", ""));
            session.setExpiresIn(JsonParser.getStringOr(torderio, "expires_in", ""));
            session.setUserName(JsonParser.getStringOr(torderio, "fullname", ""));
            session.setAvatar(JsonParser.getStringOr(torderio, "avatar", ""));
            
            // Marks the user as logged in with the quick-login flag set to false, the opposite of
            // what the quick-login listener sets.
            session.updateLoginState();
            session.setQuickLogin(false);
            
            JSONObject subscription = JsonParser.getJsonObject(torderio, "subscription");
            
            String host = JsonParser.getStringOr(subscription, "host", "");
            int port = JsonParser.getInt(subscription, "port");
            String isEncryted = JsonParser.getStringOr(subscription, "encrypt", "");
            String clientId = JsonParser.getStringOr(subscription, "clientId", "");
            String publicKey = JsonParser.getStringOr(subscription, "publicKey", "");

            	// Start ChatService
            	context.startService(new Intent(context, ChatService.class));
                // Welcome reads the name and avatar back from session, so the setters above must
                // run first. FinishTordeRioActivity is posted last.
                EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getUserName(), session.getAvatar()));
                EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            // Shown for a reply that arrived but reports failure, using the server's error text.
            new ColoredToast(context, errorMsg).show();
        }
	}
	
	/**
	 * The username is checked first, so with both fields empty only the username message is
	 * returned. Examples: "" and "x" give msg_username_empty; "bob" and "" give
	 * msg_password_empty; "bob" and "x" give "". A value of only spaces counts as filled, since
	 * isEmpty checks the length alone.
	 */
	private String validateLoginInput(String username, String password) {
		String errorMsg = "";

        boolean usernameEmpty = TextUtils.isEmpty(username);
        boolean passwordEmpty = TextUtils.isEmpty(password);

        if (usernameEmpty) {
            errorMsg = daoManager.getStringByKey("msg_username_empty", language);
        } else if (passwordEmpty) {
            errorMsg = daoManager.getStringByKey("msg_password_empty", language);
        }
        
		return errorMsg;
	}

}
