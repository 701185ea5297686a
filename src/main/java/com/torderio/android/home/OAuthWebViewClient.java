/*
 * Watches page navigation in the Twitter sign-in dialog. When a URL carries an oauth_verifier
 * query parameter, it stops the load, starts the fragment's access-token task with that URL and
 * closes the dialog.
 */
package com.torderio.android.home;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles the Twitter OAuth webview callback
 */
class OAuthWebViewClient extends WebViewClient {
    private final LoginFragment fragment;
    private final Dialog dialog;

    OAuthWebViewClient(LoginFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");

        if (oauthVerifier != null) {
            view.stopLoading();

            fragment.new TwitterAccessTokenTask().execute(url);

            dialog.dismiss();
        }

        // Returning false lets the WebView go on loading every URL itself. Only a URL with a
        // verifier has its load stopped and handed off.
        return false;
    }
}
