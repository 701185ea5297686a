/*
 * Handles a login handshake. onCreate shows a loading dialog and starts an external login activity
 * with the app's API key. onActivityResult sends the returned access token to the server. On
 * success, handleLoginResult saves the session, starts ChatService, requests the profile and posts
 * events. Each listener path ends by dismissing the dialog and calling finish().
 */
package com.torderio.android.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RequestManager;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the TordeRio app to log in, passes the returned access token to the server, stores the
 * session, and then closes.
 */
public class LoginActivity extends FragmentActivity {
	/**
	 * Also passed as the request tag to both server calls.
	 */
	private static final String TAG = LoginActivity.class.getSimpleName();


	private Context context;
	private LoadingDialog loadingDialog;
	private RequestManager requestManager;
	private AppSettings session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = LoginActivity.this;
		session = AppSettings.getInstance().init(context);
		requestManager = RequestManager.getInstance().init(context);

		// Shown at once and dismissed only by the result handling and listeners below.
		loadingDialog = new LoadingDialog(context);
		loadingDialog.show();

		try {
			// If the API key lookup throws, the exception is only printed and no login activity is
			// started.
			String apiKey = AppUtils.getApiKey(this);
			Intent loginIntent = new Intent("com.ralbetec.torderio.app.login");
			loginIntent.setData(Uri.parse("torderio://app?apiKey=" + apiKey));
			// Request code 1 is checked again in onActivityResult.
			startActivityForResult(loginIntent, 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result for request code 1, with RESULT_OK and the expected login action (compared
		// ignoring case), is handled; the token is read from the accessToken query parameter of
		// the returned URI.
		if (requestCode == 1 && resultCode == RESULT_OK && data.getAction().equalsIgnoreCase("com.torderio.android.sdk.login")) {
			String accessToken = data.getData().getQueryParameter("accessToken");
			try {
				requestManager.loginTordeRio(TAG, accessToken, loginListener, loginErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * handle login result
	 */
	private void handleLoginResult(JSONObject response) {
		boolean status = JsonParser.getBoolean(response, "status");
		// Success needs both status true and errorCode 0; for example, status true with errorCode
		// 3 takes the else branch and shows the server's message, or an empty toast text if there
		// is none.
		int errorCode = JsonParser.getInt(response, "errorCode");
		String message = JsonParser.getStringOr(response, "message", "");
		if (status && errorCode == 0) {
			JSONObject data = JsonParser.getJsonObject(response, "data");
			// The ralbetec block is optional and is only written to disk when it is present.
			if (data.has("ralbetec")) {
				AppUtils.overwriteEncryptedFile(JsonParser.getJsonObject(data, "ralbetec").toString(), FileUtils.RALBETEC_FILE_NAME);
			}
			JSONObject torderio = JsonParser.getJsonObject(data, "torderio");
			
			// token
			session.setAccessToken(JsonParser.getStringOr(torderio, "access_token", ""));
			// All session fields are set first, and save() is called once after them, with the
			// logged-in flag set in the same batch.
			session.setUserId(JsonParser.getStringOr(torderio, "userId", ""));
			session.setFullname(JsonParser.getStringOr(torderio, "fullname", ""));
			session.setExpiresIn(JsonParser.getStringOr(torderio, "expires_in", ""));
			session.setLoggedIn(true);
			session.save();
			
			// subscription details are read but not used here
			JSONObject subscription = JsonParser.getJsonObject(torderio, "subscription");
			JsonParser.getStringOr(subscription, "host", "");
			JsonParser.getInt(subscription, "port");
			JsonParser.getStringOr(subscription, "encrypt", "");
			JsonParser.getStringOr(subscription, "clientId", "");
			JsonParser.getStringOr(subscription, "publicKey", "");
			
			// The chat service is started only after the session has been saved.
			context.startService(new Intent(context, ChatService.class));
			
			// Static call; its result goes to userInfoListener or userInfoErrorListener.
			RequestManager.getUserProfile(TAG, userInfoListener, userInfoErrorListener);
			// The avatar is whatever the session already holds, since this method does not set it.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getFullname(), session.getAvatar()));
		} else {
			// error
			new ColoredToast(context, message).show();
		}
		// These events, the dialog's dismissal and finish() run on both the success path and the
		// error path.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		EventBus.getDefault().post(new TordeRioEvent.DismissLogin());
		loadingDialog.dismiss();
		finish();
	}

	/*
	 * Api's listeners
	 */
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.log(getApplicationContext(), "Login listener success");
			// The raw response is stored encrypted before parsing, so it is written whether or not
			// the login succeeded.
			AppUtils.writeEncryptedFile(getPackageName(), response.toString(), "session.tordeRio");
			handleLoginResult(response);
		}
	};

	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.log(getApplicationContext(), "Login listener success");
			Logger.log("Request error: " + error.toString());
			// On a failed login request the session is left untouched; the dialog is dismissed, a
			// toast is shown and the activity finishes.
			loadingDialog.dismiss();
			new ColoredToast(LoginActivity.this, "Server error").show();
			finish();
		}
	};

	private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.log(response.toString());
			loadingDialog.dismiss();
			try {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");
				// The profile is stored only for status true and errorCode 0; a missing key throws
				// JSONException, which is printed, and finish() still runs.
				if (status && errorCode == 0) {
					AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(), "user.tordeRio");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
	};

	private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			loadingDialog.dismiss();
			new ColoredToast(context, "Server error").show();
			finish();
		}
	};
}
