// Stand-in for the sign-in SDK's Session (shrunk names), a sign-in service that is not rebuilt.
// No login screen and no network: opening a session (a(e) = openForRead, a(Activity, j) =
// openActiveSession) grants a token at once and reports the state OPENED to the session's
// StatusCallbacks (j). The token is grantedToken, which a test or a run may set; left null, each
// opening gets a fresh random token that stands for nothing.
package com.ralbetec.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;


public class ad {
	private static final String TAG = "ad";
	private static final String STATE_KEY = "com.ralbetec.facebook.ad.state";
	private static final String TOKEN_KEY = "com.ralbetec.facebook.ad.token";

	/**
	 * The token that the stand-in service grants when a session opens.
	 */
	public static String grantedToken;

	private static ad activeSession;

	private final List<j> callbacks = new ArrayList<j>();
	private ag state = ag.CREATED;
	private String accessToken;

	public ad(Context context) {
	}

	/**
	 * getActiveSession
	 */
	public static ad k() {
		return activeSession;
	}

	/**
	 * setActiveSession
	 */
	public static void a(ad session) {
		activeSession = session;
	}

	/**
	 * restoreSession: the session that a(ad, Bundle) saved, with the callback added, or null when
	 * the bundle holds none.
	 */
	public static ad a(Activity activity, j callback, Bundle savedInstanceState) {
		String savedState = savedInstanceState.getString(STATE_KEY);
		if (savedState == null) {
			return null;
		}
		ad session = new ad(activity);
		session.state = ag.valueOf(savedState);
		session.accessToken = savedInstanceState.getString(TOKEN_KEY);
		session.a(callback);
		return session;
	}

	/**
	 * openActiveSession: a new session becomes the active one and opens.
	 */
	public static ad a(Activity activity, j callback) {
		ad session = new ad(activity);
		a(session);
		session.open(callback);
		return session;
	}

	/**
	 * saveSession
	 */
	public static void a(ad session, Bundle outState) {
		if (session != null) {
			outState.putString(STATE_KEY, session.state.name());
			outState.putString(TOKEN_KEY, session.accessToken);
		}
	}

	/**
	 * onActivityResult: the stand-in starts no login screen, so no result is the session's.
	 */
	public void a(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	/**
	 * addCallback
	 */
	public void a(j callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * removeCallback
	 */
	public void b(j callback) {
		callbacks.remove(callback);
	}

	/**
	 * openForRead
	 */
	public void a(e openRequest) {
		open(openRequest.callback);
	}

	/**
	 * isOpened
	 */
	public boolean b() {
		return state.a();
	}

	/**
	 * isClosed
	 */
	public boolean c() {
		return state == ag.CLOSED;
	}

	/**
	 * getAccessToken
	 */
	public String f() {
		return accessToken;
	}

	/**
	 * closeAndClearTokenInformation
	 */
	public void j() {
		accessToken = null;
		report(ag.CLOSED);
	}

	private void open(j callback) {
		a(callback);
		accessToken = grantedToken != null ? grantedToken : UUID.randomUUID().toString();
		report(ag.OPENED);
	}

	private void report(ag newState) {
		state = newState;
		Log.d(TAG, "Session " + newState
				+ (ah.loggingBehaviors.contains(t.INCLUDE_ACCESS_TOKENS) ? ", token " + accessToken : ""));
		for (j callback : new ArrayList<j>(callbacks)) {
			callback.a(this, newState, null);
		}
	}

	/**
	 * OpenRequest. The stand-in shows no login screen, so the fragment is not used, and it grants
	 * every permission asked for.
	 */
	public static class e {
		j callback;

		public e(Fragment fragment) {
		}

		/**
		 * setPermissions
		 */
		public e b(List<String> permissions) {
			return this;
		}

		/**
		 * setCallback
		 */
		public e b(j callback) {
			this.callback = callback;
			return this;
		}
	}

	/**
	 * StatusCallback
	 */
	public interface j {
		void a(ad session, ag state, Exception exception);
	}
}
