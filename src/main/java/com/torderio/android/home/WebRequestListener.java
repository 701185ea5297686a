/*
 * Turns the outcome of an invite request dialog into a short toast: "Request cancelled" when an
 * error arrives, "Request sent" when the result has a request id, and "Request error" otherwise.
 */
package com.torderio.android.home;

import android.os.Bundle;
import android.widget.Toast;

import com.ralbetec.facebook.FacebookException;
import com.ralbetec.facebook.widget.WebDialog;

final class WebRequestListener implements WebDialog.OnCompleteListener {
    final HomeFragment fragment;

    WebRequestListener(HomeFragment fragment) {
	this.fragment = fragment;
    }

    @Override
    public final void onComplete(Bundle values, FacebookException error) {
	if (error != null) {
	    Toast.makeText(this.fragment.context.getApplicationContext(), "Request cancelled",
		    Toast.LENGTH_SHORT).show();
	} else {
	    // The values bundle is read only when error is null.
	    String requestId = values.getString("request");
	    if (requestId != null) {
		Toast.makeText(this.fragment.context.getApplicationContext(), "Request sent",
			Toast.LENGTH_SHORT).show();
		return;
	    }
	    Toast.makeText(this.fragment.context.getApplicationContext(), "Request error",
		    Toast.LENGTH_SHORT).show();
	}
    }
}
