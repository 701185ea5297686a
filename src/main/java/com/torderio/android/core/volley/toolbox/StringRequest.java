/*
 * A GET request that decodes the response body into a String and hands it to the given listener;
 * Volley calls parseNetworkResponse on a worker thread, then deliverResponse with the parsed
 * result.
 */
package com.torderio.android.core.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public final class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
    	super(Method.GET, url, errorListener);
    	this.listener = listener;
	}
    
    @Override
    protected final void deliverResponse(String response) {
    	notifyListener(response);
    	
    }
    
    private void notifyListener(final String response) {
    	listener.onResponse(response);
	}

	@Override
	protected final Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		
		try {
			// The charset comes from the Content-Type header, defaulting to ISO-8859-1 when none
			// is named.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name falls back to the platform's default charset.
			parsed = new String(response.data);
		}
		
		// Cache headers are parsed so the queue's cache can store and reuse this response.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		
	}

}
