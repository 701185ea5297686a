/*
 * Keeps the process-wide Volley queue and image loader in static fields. init builds both, sizes
 * the bitmap cache from the app's memory class and initializes ApiClient; a second call replaces
 * the queue and loader with new ones. Most methods only forward to the singleton ApiClient,
 * LoginApi or RalbetecApi. The two update methods first flatten a JSON string into name, value
 * pairs.
 */
package com.torderio.android.core.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.torderio.android.core.volley.toolbox.LruBitmapCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one RequestQueue and one ImageLoader for the whole process. init() must run first, or the
 * getters throw IllegalStateException. Its instance sends the home screens' requests through
 * ApiClient, LoginApi and RalbetecApi.
 */
public final class RequestManager {
    
	private static int memoryCacheSizeBytes;

	private static RequestQueue requestQueue;

	private static ImageLoader imageLoader;

	private static final RequestManager instance = new RequestManager();

	private RequestManager() {
		
	}
	
	public static RequestManager getInstance() {
		return instance;
	}

    public static RequestManager init(Context context) {
		
    	// The size must be computed before the loader is built, because the LruBitmapCache takes
    	// it as its limit.
    	memoryCacheSizeBytes = computeCacheSize(context);
    	
    	//Setup RequestQueue
		requestQueue = Volley.newRequestQueue(context);
		
		//Setup ImageLoader
		imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(memoryCacheSizeBytes));
		
		ApiClient.getInstance().init(context);
		return instance;
	}
    
    public static RequestQueue getRequestQueue(){
    	
    	if(requestQueue == null){
    		throw new IllegalStateException("RequestQueue not initialized");
    	}
    	
    	return requestQueue;
    	
    }
    
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
    		throw new IllegalStateException("ImageLoader not initialized");
    	}
    	return imageLoader;
    }
	
	private static int computeCacheSize(Context context) {
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The cache is one sixteenth of the per-app heap limit, in bytes. A memory class of 64
	    // gives 1024 * 1024 * 64 / 16 = 4194304 bytes. The product is computed in int first and
	    // stays in range for memory classes below 2048.
	    return 1024 * 1024 * activityManager.getMemoryClass() / 16;
	}
        

	public void loginTordeRio(String tag, String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		// The varargs after the listeners alternate name and value, so the app's API key and the
		// given token go out as two fields.
		apiClient.post(tag, "/login/torderio", listener, errorListener, "apiKey", apiClient.getApiKey(), "token", accessToken);
	}

	public void login(String tag, String username, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		LoginApi.getInstance().login(tag, username, password, listener, errorListener);
	}

	public void quickLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		LoginApi.getInstance().quickLogin(tag, listener, errorListener);
	}

	public void loginFacebook(String tag, String facebookToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		LoginApi.getInstance().loginFacebook(tag, facebookToken, listener, errorListener);
	}

	public void loginGoogle(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		LoginApi.getInstance().loginGoogle(tag, googleToken, listener, errorListener);
	}

	public void loginTwitter(String tag, String token, String tokenSecret, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		LoginApi.getInstance().loginTwitter(tag, token, tokenSecret, listener, errorListener);
	}

	public void register(String tag, String username, String password, String email, String fullname,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		RalbetecApi.getInstance().register(tag, username, password, email, fullname, listener, errorListener);
	}

	public void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		ApiClient.getInstance().logout(tag, listener, errorListener);
	}

	public void updateInfo(String tag, String jsonBody, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// If jsonBody does not parse, fields yields no pairs and the post still goes out with an
		// empty field list.
		ApiClient.getInstance().post(tag, "/user/info", listener, errorListener, fields(jsonBody));
	}

	/**
	 * Sent with the game's access token in place of the session's.
	 */
	public void updateGameSdkInfo(String accessToken, String jsonBody, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().send(Request.Method.POST, "", accessToken, "/user/game_sdk_info", listener,
				errorListener, fields(jsonBody));
	}

	/**
	 * The fields of a flat JSON object as name, value pairs, sent as a form.
	 */
	private static String[] fields(String jsonBody) {
		List<String> fields = new ArrayList<String>();
		try {
			JSONObject body = new JSONObject(jsonBody);
			// Each key is followed by its value. For example, {"a":"1","b":2} gives [a, 1, b, 2]
			// in the object's iteration order, and getString turns non-string values into their
			// text.
			for (Iterator<String> keys = body.keys(); keys.hasNext();) {
				String key = keys.next();
				fields.add(key);
				fields.add(body.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fields.toArray(new String[fields.size()]);
	}

	public void getPlayers(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().getPlayerList(tag, cursor, listener, errorListener);
	}

	/**
	 * Unlike most calls here this one is static, so callers need no instance.
	 */
	public static void getUserProfile(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().getUserProfile(tag, listener, errorListener);
	}

	public static void getGoogleUserInfo(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		LoginApi.getInstance().getGoogleUserInfo(tag, googleToken, listener, errorListener);
	}

	/**
	 * All five tracking methods pass their argument to the same trackEvent call, with nothing to
	 * mark which kind of name it was.
	 */
	public void trackAction(String action) {
		ApiClient.getInstance().trackEvent(action);
	}

	public void trackEvent(String event) {
		ApiClient.getInstance().trackEvent(event);
	}

	public void trackLoginEvent(String event) {
		ApiClient.getInstance().trackEvent(event);
	}

	public void trackScreen(String screen) {
		ApiClient.getInstance().trackEvent(screen);
	}

	public void trackScreenView(String screen) {
		ApiClient.getInstance().trackEvent(screen);
	}
}
