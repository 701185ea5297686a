/*
 * Fetches a JSON object by GET with no body. The request is tagged so it can be cancelled by tag,
 * uses the same 10-second, one-retry policy as the form request and sends no extra headers.
 */
package com.torderio.android.core.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * GET request for a JSON object.
 */
public final class HeaderlessJsonRequest extends JsonObjectRequest {
	
	public HeaderlessJsonRequest(String tag, String url,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		
		// The cast picks the JSONObject constructor, and null means the request has no body.
		super(Method.GET, url, (JSONObject) null, listener, errorListener);

        setTag(tag);
        
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        
	}
	
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return new HashMap<String, String>();
    }

}
