/*
 * Sample host activity for the SDK. It takes the player's account JSON from its starting intent,
 * starts the SDK singleton with two modules, and tears the SDK down in onDestroy. The methods that
 * take a View are click handlers: they either call the singleton or open TordeRioActivity on a
 * chosen screen. User info and friend list results come back through this class's callback
 * methods, which print the JSON or the error text into one TextView.
 */
package com.torderio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioFriendListCallback;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.TordeRioUserInfoCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's sample host: the shortest game activity. It starts the SDK with the game's player
 * account and the CHAT and LEADERBOARD modules, and offers the calls that only a host makes.
 * The account is the extras JSON of initTordeRioSDK ({email, require_update_password,
 * access_token, username}), which a game gets from its own server; here it comes with the
 * starting intent.
 */
public class SampleActivity extends Activity implements TordeRioUserInfoCallback, TordeRioFriendListCallback {

	/**
	 * Intent extra key under which a launcher passes the account as a JSON string.
	 */
	public static final String EXTRA_ACCOUNT = "com.torderio.android.sample.ACCOUNT";

	private static final String[] MODULES = { "CHAT", "LEADERBOARD" };

	private TextView output;

	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample);
		output = (TextView) getWindow().getDecorView().findViewWithTag("output");

		account = getIntent().getStringExtra(EXTRA_ACCOUNT);
		if (account == null) {
			// Without the extra, an empty JSON object stands in, so updateInfo can still parse it
			// and sends empty strings and false.
			account = "{}";
		}
		TordeRioSDK.getInstance().initTordeRioSDK(this, MODULES, account);
	}

	@Override
	protected void onDestroy() {
		// The SDK lives only as long as this activity, so it is destroyed before the activity
		// finishes its own teardown.
		TordeRioSDK.getInstance().destroy();
		super.onDestroy();
	}

	public void submitScore(View view) {
		TordeRioSDK.getInstance().submitScore("main", 100f);
	}

	public void getUserInfo(View view) {
		TordeRioSDK.getInstance().getUserInfo(this);
	}

	public void getFriendList(View view) {
		TordeRioSDK.getInstance().getFriendList(0, "", this);
	}

	public void logout(View view) {
		TordeRioSDK.getInstance().logoutTordeRio();
	}

	public void login(View view) {
		startActivity(screen("LOGIN_WITHOUT_TORDERIO"));
	}

	public void loginWithTordeRio(View view) {
		startActivity(screen("LOGIN_WITH_TORDERIO"));
	}

	/** Completes the TordeRio info of the game's account, with that account's fields. */
	public void updateInfo(View view) throws JSONException {
		// Missing keys give empty strings and false for shouldUpdatePassword, so "{}" works here;
		// only text that is not a JSON object throws.
		JSONObject json = new JSONObject(account);
		startActivity(screen("UPDATE_INFO")
				.putExtra("access_token", json.optString("access_token"))
				.putExtra("email", json.optString("email"))
				.putExtra("username", json.optString("username"))
				.putExtra("shouldUpdatePassword", json.optBoolean("require_update_password"))
				.putExtra("fromGameSDK", true));
	}

	private Intent screen(String type) {
		// All screens open the same activity, and only the DialogType extra decides which one it
		// shows.
		return new Intent(this, TordeRioActivity.class).putExtra("com.torderio.android.DialogType", type);
	}

	@Override
	public void onGetUserInfoSuccess(String json) {
		output.setText(json);
	}

	@Override
	public void onGetUserInfoError(String message) {
		output.setText(message);
	}

	@Override
	public void onGetFriendListSuccess(String json) {
		output.setText(json);
	}

	@Override
	public void onGetFriendListError(String message) {
		output.setText(message);
	}
}
