/*
 * Sends a POST whose body is the given name, value pairs, which Volley encodes as a form, and
 * turns the reply into a JSONObject. The constructor tags the request so it can be cancelled by
 * tag and sets its retry policy. parseNetworkResponse decodes and parses the body. deliverResponse
 * then casts the parsed object back and hands it to the listener. No extra headers are sent.
 */
package com.torderio.android.core.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormPostRequest extends Request {

	private List<BasicNameValuePair> mParams;
	
	private Response.Listener<JSONObject> mListener;
	
	/**
	 * The Object override below calls this after the cast. A null listener drops the result
	 * without any notice.
	 */
	private void deliverResponse(JSONObject response) {
		if(mListener != null){
			mListener.onResponse(response);
		}
	}
    
	public FormPostRequest(String tag, String url, List<BasicNameValuePair> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		
		super(Method.POST, url, errorListener);
        
        mParams = params;
		mListener = listener;
		
		setTag(tag);
		
        // The first attempt times out after 10000 ms and one retry is allowed. A backoff
        // multiplier of 1 makes the retry's timeout 10000 + 10000 * 1 = 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        
	}

	@Override
	protected final Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		
	    JSONObject parsedResponse;
	    
	    try {
	        // The body is decoded with the charset named in the response's Content-Type header.
	        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	        parsedResponse = new JSONObject(jsonString);
	        return Response.success(parsedResponse,
	                HttpHeaderParser.parseCacheHeaders(response));
	    } catch (UnsupportedEncodingException e) {
	    	return Response.error(new ParseError(e));
	    } catch (JSONException je) {
	    	// A body that is not a JSON object, including a JSON array, ends here and reaches the
	    	// error listener.
	    	return Response.error(new ParseError(je));
	    }
	    
	}

	@Override
	protected final void deliverResponse(Object response) {
		deliverResponse((JSONObject) response);
	}
	
    @Override
    public final Map<String, String> getParams() throws AuthFailureError {
		
		final Map<String, String> params = new HashMap<String, String>();
		
		// mParams must be non-null. If a name appears twice, the last value wins, and the HashMap
		// gives the fields no fixed order.
		for(BasicNameValuePair pair : mParams){
    		params.put(pair.getName(), pair.getValue());
		}
    	
        return params;
        
    }
    
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return new HashMap<String, String>();
    }

}
