package com.torderio.android.core.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;

public final class RequestQueueFactory {
	/** Default on-disk cache directory. */
	private static final String CACHE_DIR_NAME = "volley";

	/**
	 * Creates a default instance of the worker pool and calls
	 * {@link RequestQueue#start()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @return A started {@link RequestQueue} instance.
	 */
	public static RequestQueue createRequestQueue(Context context) {
		return createDefaultRequestQueue(context);
	}

	@SuppressWarnings("deprecation")
	private static RequestQueue createDefaultRequestQueue(Context context) {
		File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
		
		// This fallback is kept if the package cannot be looked up. For example, versionCode 12 of
		// package a.b gives "a.b/12".
		String userAgent = "volley/0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default user agent
		}

		HttpStack httpStack = null;
		// Choose the HTTP stack based on the platform version.
		if (Build.VERSION.SDK_INT >= 9) {
			httpStack = new HurlStack();
		} else {
			DefaultHttpClient client = new DefaultHttpClient();
			httpStack = new HttpClientStack(client);
		}

		BasicNetwork network = new BasicNetwork(httpStack);

		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		// The queue is started before it is returned, so callers can add requests right away.
		queue.start();

		return queue;
	}

}
