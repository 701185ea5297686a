// Stand-in for the sign-in SDK's Session, a sign-in service that is not rebuilt.
// No login screen and no network: opening a session (openForRead, openActiveSession) grants a
// token at once and reports the state OPENED to the session's StatusCallbacks. The token is
// grantedToken, which a test or a run may set; left null, each opening gets a fresh random token
// that stands for nothing.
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


public class Session {
	private static final String TAG = "Session";
	private static final String STATE_KEY = "com.ralbetec.facebook.Session.state";
	private static final String TOKEN_KEY = "com.ralbetec.facebook.Session.token";

	/**
	 * The token that the stand-in service grants when a session opens.
	 */
	public static String grantedToken;

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * The context is ignored; the SDK's Session reads the app id from the context's metadata and
	 * cannot be built without one.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * The session that saveSession saved, with the callback added, or null when the bundle holds
	 * none.
	 */
	public static Session restoreSession(Activity activity, StatusCallback callback, Bundle savedInstanceState) {
		String savedState = savedInstanceState.getString(STATE_KEY);
		if (savedState == null) {
			return null;
		}
		Session session = new Session(activity);
		session.state = SessionState.valueOf(savedState);
		session.accessToken = savedInstanceState.getString(TOKEN_KEY);
		session.addCallback(callback);
		return session;
	}

	/**
	 * A new session becomes the active one and opens.
	 */
	public static Session openActiveSession(Activity activity, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle outState) {
		if (session != null) {
			outState.putString(STATE_KEY, session.state.name());
			outState.putString(TOKEN_KEY, session.accessToken);
		}
	}

	/**
	 * The stand-in starts no login screen, so no result is the session's.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * The SDK throws when a session that is no longer new is opened again, but here it simply
	 * opens again with another token.
	 */
	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		report(SessionState.CLOSED);
	}

	private void open(StatusCallback callback) {
		addCallback(callback);
		accessToken = grantedToken != null ? grantedToken : UUID.randomUUID().toString();
		report(SessionState.OPENED);
	}

	private void report(SessionState newState) {
		state = newState;
		Log.d(TAG, "Session " + newState
				+ (Settings.loggingBehaviors.contains(LoggingBehavior.INCLUDE_ACCESS_TOKENS) ? ", token " + accessToken : ""));
		// Callbacks run at once on the calling thread, where the SDK posts them through a handler
		// to run after open or close returns.
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	/**
	 * The stand-in shows no login screen, so the fragment is not used, and it grants every
	 * permission asked for.
	 */
	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
