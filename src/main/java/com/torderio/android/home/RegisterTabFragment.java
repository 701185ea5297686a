/*
 * Builds the registration form in code, checks on sign-up that all four fields are non-empty, and
 * sends them through RalbetecApi with registerListener and errorListener. onCreate must run first,
 * because it sets the context, settings, API client, DaoManager and locale that onCreateView uses
 * for images and localized text. A successful response is written into AppSettings, the chat
 * service is started, and EventBus events ask the host to show a welcome and to finish. Every
 * failure ends in a ColoredToast. onTouch only dims the pressed button, and onClick does the work.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RalbetecApi;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Registration form built entirely in code: username, password, email and full-name fields in one
 * white panel, with a cancel and a sign-up button side by side below it.
 */
public class RegisterTabFragment extends Fragment implements OnClickListener, OnTouchListener{

	/**
	 * The class's simple name, passed to ralbetecApi.register with each sign-up request.
	 */
	private static final String TAG = RegisterTabFragment.class.getSimpleName();
	private Context context;
	/**
	 * The AppSettings instance that supplies the language and receives the session after a
	 * successful sign-up.
	 */
	private AppSettings sessionManager;
	private RalbetecApi ralbetecApi;
	
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText emailInput;
	private EditText fullNameInput;
	private Button cancelButton;
	private Button signUpButton;
	/**
	 * Stays null until the first sign-up attempt. Both listeners dismiss whichever dialog was
	 * created last.
	 */
	private LoadingDialog loadingDialog;
	private String locale;
	/**
	 * Source of every hint, label, message and image on the form, each looked up by key and
	 * locale.
	 */
	private DaoManager daoManager;
	
	/**
	 * No arguments bundle is set, because everything the fragment needs is fetched in onCreate.
	 */
	public static RegisterTabFragment newInstance() {
		return new RegisterTabFragment();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreateView reads context, sessionManager, locale and daoManager, so they must be set
		// before any view is built.
		this.context = getActivity();
		this.sessionManager = AppSettings.getInstance().init(context);
		// The language is read once, so hints and messages keep this locale for the whole life of
		// the fragment.
		this.locale = sessionManager.getLanguage();
		// The API client is initialized with the activity context here and is then used by the
		// click handler and both listeners.
		this.ralbetecApi = RalbetecApi.getInstance().init(this.context);
		daoManager = DaoManager.getInstance(context);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Every input row and the button row are rowHeight tall.
		int rowHeight = DeviceUtils.dpToPx(context, 48);
		// padding is 8 dp. The input panel and the button row use twice that on the sides and once
		// above.
		int padding = DeviceUtils.dpToPx(this.context, 8);
		
		// The root column holds the input panel and then the button row.
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		
		///INFO & BUTTON
		LinearLayout inputPanel = new LinearLayout(context);
		// The panel background image is looked up by file name through DaoManager, like every
		// image on this screen.
		ViewUtils.setImage(context, inputPanel, daoManager, "com_torderio_btn_white.9.png");
		inputPanel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams inputPanelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Side margins are twice the padding, 16 dp on the left and right.
		inputPanelParams.setMargins(padding*2, padding, padding*2, 0);
		inputPanel.setLayoutParams(inputPanelParams);
		
		usernameInput = new EditText(context);
		// The EditText background is removed so only the white panel behind the four fields shows.
		ViewUtils.setBackgroundCompat(usernameInput, null);
		ViewUtils.setImage(context, usernameInput, daoManager, "ic_sdk_username.png");
		usernameInput.setCompoundDrawablePadding(padding);
		// Each field repeats the same styling: no background, an icon from DaoManager spaced by
		// padding, a localized hint, black 14 sp text, a grey hint and a height of rowHeight.
		usernameInput.setHint(daoManager.getStringByKey("username", locale));
		usernameInput.setTextColor(Color.BLACK);
		usernameInput.setHintTextColor(Color.parseColor("#8e8e93"));
		usernameInput.setTextSize(14f);
		usernameInput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		
		View seperator1 = new View(context);
		seperator1.setBackgroundColor(Color.parseColor("#8e8e93"));
		// Separator height is a raw 1 pixel, not converted from dp.
		seperator1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		passwordInput = new EditText(context);
		ViewUtils.setBackgroundCompat(passwordInput, null);
		ViewUtils.setImage(context, passwordInput, daoManager, "ic_sdk_password.png");
		passwordInput.setCompoundDrawablePadding(padding);
		passwordInput.setHint(daoManager.getStringByKey("password", locale));
		passwordInput.setTextColor(Color.BLACK);
		passwordInput.setHintTextColor(Color.parseColor("#8e8e93"));
		passwordInput.setTextSize(14f);
		// The password variation only takes effect when combined with TYPE_CLASS_TEXT, so both
		// flags are needed for masked input.
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordInput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		
		View seperator2 = new View(context);
		seperator2.setBackgroundColor(Color.parseColor("#8e8e93"));
		seperator2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		emailInput = new EditText(context);
		ViewUtils.setBackgroundCompat(emailInput, null);
		ViewUtils.setImage(context, emailInput, daoManager, "ic_sdk_email.png");
		emailInput.setCompoundDrawablePadding(padding);
		emailInput.setHint(daoManager.getStringByKey("email", locale));
		emailInput.setTextColor(Color.BLACK);
		emailInput.setHintTextColor(Color.parseColor("#8e8e93"));
		emailInput.setTextSize(14f);
		emailInput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		
		View seperator3 = new View(context);
		seperator3.setBackgroundColor(Color.parseColor("#8e8e93"));
		seperator3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		fullNameInput = new EditText(context);
		ViewUtils.setBackgroundCompat(fullNameInput, null);
		ViewUtils.setImage(context, fullNameInput, daoManager, "ic_sdk_fullname.png");
		fullNameInput.setCompoundDrawablePadding(padding);
		fullNameInput.setHint(daoManager.getStringByKey("display_name", locale));
		fullNameInput.setTextColor(Color.BLACK);
		fullNameInput.setHintTextColor(Color.parseColor("#8e8e93"));
		fullNameInput.setTextSize(14f);
		fullNameInput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		
		// The order of addView sets the order on screen: a separator sits between each pair of
		// fields, and none follows the last one.
		inputPanel.addView(usernameInput);
		inputPanel.addView(seperator1);
		inputPanel.addView(passwordInput);
		inputPanel.addView(seperator2);
		inputPanel.addView(emailInput);
		inputPanel.addView(seperator3);
		inputPanel.addView(fullNameInput);
		
		

		// Uses the same side and top margins as the input panel, so the buttons line up with its
		// edges.
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// LayoutParams here is LinearLayout.LayoutParams from the import, which supports the
		// weight the buttons use.
		LayoutParams buttonRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		buttonRowParams.setMargins(padding*2, padding, padding*2, 0);
		buttonRow.setLayoutParams(buttonRowParams);
		
		cancelButton = new Button(context);
		ViewUtils.setImage(context, cancelButton, daoManager, "com_torderio_btn_white.9.png");
		cancelButton.setText(daoManager.getStringByKey("cancel", locale));
		cancelButton.setTextColor(Color.parseColor("#8e8e93"));
		cancelButton.setTextSize(14f);
		// Keeps the button's current typeface family and only adds bold.
		cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
		// Width 0 with weight 1 on both buttons splits the row evenly. The two half-padding inner
		// margins add up to one padding gap between them.
		LayoutParams cancelParams = new LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
		cancelParams.setMargins(0, 0, padding/2, 0);
		cancelButton.setLayoutParams(cancelParams);
		// Both listeners are this fragment: onTouch handles the pressed look and onClick handles
		// the action.
		cancelButton.setOnClickListener(this);
		cancelButton.setOnTouchListener(this);
		
		signUpButton = new Button(context);
		ViewUtils.setImage(context, signUpButton, daoManager, "com_torderio_btn_blue.9.png");
		signUpButton.setText(daoManager.getStringByKey("sign_up", locale));
		signUpButton.setTextColor(Color.WHITE);
		signUpButton.setTextSize(14f);
		signUpButton.setTypeface(signUpButton.getTypeface(), Typeface.BOLD);
		LayoutParams signUpParams = new LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
		signUpParams.setMargins(padding/2, 0, 0, 0);
		signUpButton.setLayoutParams(signUpParams);
		signUpButton.setOnClickListener(this);
		signUpButton.setOnTouchListener(this);
		
		buttonRow.addView(cancelButton);
		buttonRow.addView(signUpButton);
		
		// The panel is added before the button row, so the buttons sit below the fields.
		linearLayout.addView(inputPanel);
		linearLayout.addView(buttonRow);
		
		return linearLayout;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Cancel does not pop the fragment. It posts an event asking the hosting activity to
		// finish.
		if(v == cancelButton){
			// The typed fields are left as they are, and EventBus delivers the event to whichever
			// subscriber the host has registered.
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		}else if(v == signUpButton){
			// Text is read as typed, without trimming, so any surrounding spaces are sent to the
			// server.
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			String email = emailInput.getText().toString();
			String fullName = fullNameInput.getText().toString();
			
			String errorMsg = "";
			
			// Fields are checked in on-screen order, and only the first empty one is reported.
			// isEmpty checks length only, so whitespace-only input passes.
			if(TextUtils.isEmpty(username)){
				errorMsg = daoManager.getStringByKey("msg_username_empty", locale); 
			}else if(TextUtils.isEmpty(password)){
				errorMsg = daoManager.getStringByKey("msg_password_empty", locale);
			}else if(TextUtils.isEmpty(email)){
				errorMsg = daoManager.getStringByKey("msg_email_empty", locale);
			}else if(TextUtils.isEmpty(fullName)){
				errorMsg = daoManager.getStringByKey("msg_fullname_empty", locale);
			}
			
			// The request is only sent when all four fields are non-empty. errorMsg stays "" in
			// exactly that case.
			if(TextUtils.isEmpty(errorMsg)){
				try{
					// A new dialog is made on each attempt. Both response listeners dismiss it, so
					// it has to exist before the request is sent.
					loadingDialog = new LoadingDialog(context);
					loadingDialog.show();
					
					// The results come back through registerListener or errorListener, and both of
					// them dismiss the dialog shown above.
					ralbetecApi.register(TAG, username, password, email, fullName, registerListener, errorListener);
					// The register event is recorded once per attempt. The success and error
					// events are recorded later, in the listeners.
					ralbetecApi.trackLoginEvent("register");
				}catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				// With username and password filled but email empty, only the msg_email_empty text
				// is shown, even when the full name is also empty.
				new ColoredToast(context, errorMsg).show();
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing dims the button to 0.7 alpha, and releasing restores full alpha.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// ViewHelper from nineoldandroids sets the alpha, so the same call works where
			// View.setAlpha is not available.
			ViewHelper.setAlpha(v, 0.7f);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			ViewHelper.setAlpha(v, 1f);
		}
		
		// Returning false leaves the event unconsumed, so the click still reaches onClick.
		return false;
	}
	
	/**
	 * Returns the localized message for the first empty field, checked in username, password,
	 * email, full-name order, or "" when all four have text.
	 */
	private String validateInput(String username, String password, String email, String fullName){
		String errorMsg = "";
		
		if(TextUtils.isEmpty(username)){
			errorMsg = daoManager.getStringByKey("msg_username_empty", locale); 
		}else if(TextUtils.isEmpty(password)){
			errorMsg = daoManager.getStringByKey("msg_password_empty", locale);
		}else if(TextUtils.isEmpty(email)){
			errorMsg = daoManager.getStringByKey("msg_email_empty", locale);
		}else if(TextUtils.isEmpty(fullName)){
			errorMsg = daoManager.getStringByKey("msg_fullname_empty", locale);
		}
		
		return errorMsg;
	}
	
	/**
	 * Reads the three outcome fields up front, so message is ready for the failure toast.
	 */
	private void handleRegisterResponse(JSONObject response){
		boolean status = JsonParser.getBoolean(response, "status");
		int errorCode = JsonParser.getInt(response, "errorCode");
		String message = JsonParser.getStringOr(response, "message", "Error");
		
		// Success needs both status true and errorCode 0. Anything else is shown to the user as
		// the server message, or "Error" when there is none.
		if(status && errorCode == 0){
			// data is read only on success. Its torderio object supplies both the session values
			// and the subscription object.
			JSONObject data = JsonParser.getJsonObject(response, "data");
			
			ralbetecApi.trackLoginEvent("register_success");
			
			if(data.has("ralbetec")){
				JSONObject person = JsonParser.getJsonObject(data, "ralbetec");
				String accessToken = JsonParser.getStringOr(person, "access_token", "");
				String refreshToken = JsonParser.getStringOr(person, "refresh_token", "");
				int expiresIn = JsonParser.getInt(person, "expires_in");
				String tokenType = JsonParser.getStringOr(person, "token_type", "");
				int ralbetecId = JsonParser.getInt(person, "user_id");
			}
			
			
			
			// The torderio object is read whether or not an ralbetec object is present. Its values are
			// what get stored in the session.
			JSONObject person = JsonParser.getJsonObject(data, "torderio");
			
			String accessToken =  JsonParser.getStringOr(person, "access_token", "");
			
			// userId is read as a string under the camelCase key, unlike the snake_case keys of
			// the other fields.
			String userId = JsonParser.getStringOr(person, "userId", "");
			// expires_in is read as a string here and stored as a string.
			String expiresInStr = JsonParser.getStringOr(person, "expires_in", "");
			String fullname = JsonParser.getStringOr(person, "fullname", "");
			String avatar = JsonParser.getStringOr(person, "avatar", "");
			
			// Keys that are missing from the torderio object reach these setters as empty strings.
			sessionManager.setAccessToken(accessToken);
			sessionManager.setUserId(userId);
			sessionManager.setExpiresIn(expiresInStr);
			sessionManager.setFullName(fullname);
			sessionManager.setAvatar(avatar);
			sessionManager.save();
			sessionManager.setLoggedOut(false);
			
			///subscription
			JSONObject subscription = JsonParser.getJsonObject(person, "subscription");
			String host = JsonParser.getStringOr(subscription, "host", "");
			int port = JsonParser.getInt(subscription, "port");
			String encrypt = JsonParser.getStringOr(subscription, "encrypt", "");
			String clientId = JsonParser.getStringOr(subscription, "clientId", "");
			String publicKey = JsonParser.getStringOr(subscription, "publicKey", "");
			
			// The chat service is started only after the session fields above are set and saved.
			context.startService(new Intent(context, ChatService.class));
			
			// Welcome reads the full name and avatar back from sessionManager, so it must come
			// after the setters above. The activity is asked to finish only after that.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getFullName(), sessionManager.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		}else{
			// A failure reported by the server records register_error and shows the message read
			// at the top of this method.
			ralbetecApi.trackLoginEvent("register_error");
			new ColoredToast(context, message).show();
		}
	}
	
	/**
	 * Called for any HTTP response, including error codes inside the body. handleRegisterResponse
	 * tells success and failure apart.
	 */
	private Response.Listener<JSONObject> registerListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			logSuccess(response);
		}

		private void logSuccess(JSONObject json) {
			// The response body holds access tokens, so it is not logged
			Logger.info(getActivity(), "Register request success");
			// The dialog is dismissed before the response is handled, so it is gone on success and
			// failure alike.
			loadingDialog.dismiss();
			handleRegisterResponse(json);
		}
	};
	
	/**
	 * Receives Volley failures such as a timeout or no connection. The user is told only that the
	 * server cannot be reached.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			logError(error);
		}

		private void logError(VolleyError error) {
			Logger.info(getActivity(), "Register request error");
			// The error detail goes only to the debug log. The user sees a fixed localized message
			// instead.
			Logger.debug("Request error: " + error.getMessage());
			
			loadingDialog.dismiss();
			
			// Transport failures are tracked under the same "register_error" event as failures
			// reported by the server.
			ralbetecApi.trackLoginEvent("register_error");
			// The toast text is the localized msg_cant_connect_server for every kind of Volley
			// error.
			new ColoredToast(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};
}
