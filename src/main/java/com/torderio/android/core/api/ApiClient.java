/*
 * Builds every API request from one base URL and the session settings, and queues it on
 * RequestManager's shared Volley queue. init must run first: it stores the application context and
 * the AppSettings that getBaseUrl, get, post and send read, and it makes sure the queue exists.
 * Each public endpoint method comes down to get or post with a path and name/value pairs. send
 * then builds the URL and chooses a JSON GET request or a form POST. httpGet is a separate
 * blocking helper that does not use the queue.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Client of the SDK's API server. Every request goes to the base URL of the one setting
 * BASE_URL_KEY, with the session's access_token, the user's lang and version 1.0 in the query
 * string; GETs carry their parameters in the query, POSTs as a form. Replies are the JSON envelope
 * {status, errorCode, message|error, data}. RalbetecApi, LoginApi, ChatApi, ApiRequestManager and
 * RequestManager send their requests through this class.
 */
public final class ApiClient {

	/**
	 * Manifest meta-data key of the API base URL. A system property of the same name, when set,
	 * overrides the manifest value.
	 */
	public static final String BASE_URL_KEY = "com.torderio.android.API_BASE_URL";

	/**
	 * Created lazily. getInstance is synchronized, so two threads cannot create two instances.
	 */
	private static ApiClient instance;

	/**
	 * Application context from init, null until then. Holding the application context rather than
	 * an activity keeps this singleton from retaining an activity.
	 */
	private Context context;

	/**
	 * Source of the access token and language of every request. It is null until init, so get and
	 * post called before init throw NullPointerException.
	 */
	private AppSettings settings;

	private ApiClient() {
	}

	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * Keeps the application context and sets up the shared request queue if no one has yet.
	 */
	public ApiClient init(Context context) {
		this.context = context.getApplicationContext();
		settings = AppSettings.getInstance().init(this.context);
		try {
			// getRequestQueue serves as a probe: the catch treats its IllegalStateException as a
			// queue not yet set up. Only then does init set the queue up, so repeated init calls
			// keep the existing queue.
			RequestManager.getRequestQueue();
		} catch (IllegalStateException notSetUp) {
			RequestManager.init(this.context);
		}
		return this;
	}

	/**
	 * The API base URL, without a trailing slash; null before init when no system property is set.
	 */
	public static String getBaseUrl() {
		// Read on every call and never cached, so each request sees the current property or
		// manifest value.
		String baseUrl = System.getProperty(BASE_URL_KEY);
		Context context = getInstance().context;
		if (baseUrl == null && context != null) {
			try {
				Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
				// metaData is null when the manifest declares no meta-data at all; a missing key
				// alone gives null from getString.
				baseUrl = metaData == null ? null : metaData.getString(BASE_URL_KEY);
			} catch (PackageManager.NameNotFoundException e) {
				// On NameNotFoundException the trace is printed and null is returned.
				e.printStackTrace();
			}
		}
		return baseUrl;
	}

	/**
	 * Synchronous GET of a whole URL; returns the body. For background threads only.
	 */
	public static String httpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are in milliseconds: 15 s to connect and 10 s between reads. Exceeding
		// either throws SocketTimeoutException to the caller.
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(15000);
		// getInputStream throws IOException for HTTP statuses of 400 and above, so only successful
		// replies are read.
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream. For
			// example, a 10000-byte body takes three reads: 4096, 4096 and 1808 bytes.
			for (int read; (read = in.read(buffer)) != -1;) {
				body.write(buffer, 0, read);
			}
			// Decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} finally {
			// Because this runs in finally, the stream is closed and the connection disconnected
			// even when reading throws.
			in.close();
			connection.disconnect();
		}
	}

	/**
	 * Declared to throw NameNotFoundException, which callers must handle.
	 */
	String getApiKey() throws PackageManager.NameNotFoundException {
		return AppUtils.getApiKey(context);
	}

	/**
	 * Uses the stored session token. send takes the token as a parameter, so code in this package
	 * can pass a different one.
	 */
	void get(String tag, String path, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String... params) {
		send(Request.Method.GET, tag, settings.getAccessToken(), path, listener, errorListener, params);
	}

	void post(String tag, String path, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String... params) {
		send(Request.Method.POST, tag, settings.getAccessToken(), path, listener, errorListener, params);
	}

	/**
	 * params are name, value, name, value... A GET appends them to the query string, a POST sends
	 * them as its form.
	 */
	void send(int method, String tag, String accessToken, String path, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String... params) {
		// A null base URL makes this constructor throw NullPointerException. Example: path
		// "/players", token "a b" and language "en" give the base URL followed by
		// "/players?access_token=a%20b&lang=en&version=1.0".
		StringBuilder url = new StringBuilder(getBaseUrl()).append(path)
				.append("?access_token=").append(Uri.encode(accessToken))
				.append("&lang=").append(Uri.encode(settings.getLanguage()))
				.append("&version=1.0");
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		// params must have an even length: with an odd count, params[i + 1] throws
		// ArrayIndexOutOfBoundsException at the last name. Names are appended unencoded; values
		// are encoded.
		for (int i = 0; i < params.length; i += 2) {
			if (method == Request.Method.GET) {
				// Example: getPlayerList with cursor "10" appends "&cursor=10" after
				// "&version=1.0".
				url.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
			} else {
				form.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
		}
		// Every method other than GET takes the FormPostRequest branch.
		if (method == Request.Method.GET) {
			RequestManager.getRequestQueue().add(new HeaderlessJsonRequest(tag, url.toString(), listener, errorListener));
		} else {
			RequestManager.getRequestQueue().add(new FormPostRequest(tag, url.toString(), form, listener, errorListener));
		}
	}

	public void track(String tag, String deviceId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// deviceId goes as a form field, while the access token still travels in the query string
		// like that of every request.
		post(tag, "/track", listener, errorListener, "deviceId", deviceId);
	}

	/**
	 * Exchanges the game's access token for a session of the same account.
	 */
	public void getTordeRioAccessToken(String gameAccessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The game token goes in the form field token, while the query carries whatever access
		// token AppSettings holds at that moment.
		post("", "/torderio/access_token", listener, errorListener, "token", gameAccessToken);
	}

	public void getSubscriptions(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/subscriptions", listener, errorListener);
	}

	/**
	 * Score and time are sent as String.valueOf text: a score of 1.5f becomes "1.5" and 2000 ms
	 * becomes "2000". boardId is encoded into the path.
	 */
	public void submitScore(String tag, String boardId, float score, long timeMillis,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(tag, "/leaderboards/" + Uri.encode(boardId) + "/scores", listener, errorListener,
				"score", String.valueOf(score), "time", String.valueOf(timeMillis));
	}

	public void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(tag, "/logout", listener, errorListener);
	}

	public void getUserProfile(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/user/profile", listener, errorListener);
	}

	/**
	 * Sent with an empty tag, as are the detect, log and event calls, so these requests all share
	 * one tag value.
	 */
	public void getBuddies(int type, String gameId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get("", "/buddies", listener, errorListener, "type", String.valueOf(type), "gameId", gameId);
	}

	public void getChatRecents(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/chat/recents", listener, errorListener, "cursor", cursor);
	}

	/**
	 * topicId is encoded into the path, so a "/" in it becomes "%2F" and the id stays one path
	 * segment.
	 */
	public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/chat/" + Uri.encode(topicId), listener, errorListener);
	}

	public void getChatStickers(String tag, String stickerId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/chat/stickers/" + Uri.encode(stickerId), listener, errorListener);
	}

	public void getUserStickers(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/user/stickers", listener, errorListener);
	}

	public void getPlayerList(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/players", listener, errorListener, "cursor", cursor);
	}

	public void searchPlayers(String tag, String query, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/players/search", listener, errorListener, "query", query);
	}

	public void getClanList(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Delegates to the static getClans, which goes through getInstance, so both reach the same
		// singleton.
		getClans(tag, cursor, listener, errorListener);
	}

	public static void getClans(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Static so that callers without an ApiClient reference can load clans; init must still
		// have run.
		getInstance().get(tag, "/clans", listener, errorListener, "cursor", cursor);
	}

	public void searchClans(String tag, String query, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/clans/search", listener, errorListener, "query", query);
	}

	public void detectLanguage(String text, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get("", "/translate/detect", listener, errorListener, "text", text);
	}

	/**
	 * Translates into the user's language, the lang of every request.
	 */
	public void translate(String tag, String text, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "/translate", listener, errorListener, "text", text);
	}

	/**
	 * All four strings go as form fields. Unlike translate, both languages are given explicitly
	 * here.
	 */
	public void logTranslation(String sourceLanguage, String targetLanguage, String original, String translated,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post("", "/translate/log", listener, errorListener, "source", sourceLanguage, "target", targetLanguage,
				"original", original, "translated", translated);
	}

	/**
	 * The one analytics call; the other track* names of the API classes send through it.
	 */
	public void trackEvent(String event) {
		// Passes no listeners, so nothing here reads the reply or its errors.
		post("", "/events", null, null, "event", event);
	}
}
