package com.torderio.android.core.api;

import android.app.ActivityManager;
import android.content.Context;

import com.torderio.android.core.volley.RequestQueue;
import com.torderio.android.core.volley.toolbox.ImageLoader;
import com.torderio.android.core.volley.toolbox.Volley;
import com.torderio.android.core.volley.toolbox.d;

/**
 * Holds one RequestQueue and one ImageLoader for the whole process. init() must run first, or the
 * getters throw IllegalStateException.
 */
public final class RequestManager {
    
	private static int memoryCacheSizeBytes;

	private static RequestQueue requestQueue;

	private static ImageLoader imageLoader;

	private RequestManager() {
		
	}
	
    public static void init(Context context) {
		
    	// Calling init again replaces both instances.
    	memoryCacheSizeBytes = computeCacheSize(context);
    	
    	//Setup RequestQueue
		requestQueue = Volley.newRequestQueue(context);
		
		//Setup ImageLoader
		imageLoader = new ImageLoader(requestQueue, new d(memoryCacheSizeBytes));
		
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
	    // One sixteenth of the app's memory class, in bytes. A 64 MB class gives 1024*1024*64/16 =
	    // 4,194,304 bytes.
	    return 1024 * 1024 * activityManager.getMemoryClass() / 16;
	}
        
}
