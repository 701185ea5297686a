/*
 * Handles OK in the Google account picker. It shows a loading dialog through the fragment's shared
 * progressDialog field and asks AccountManager, asynchronously, for an OAuth2 token with the email
 * and profile scopes for the chosen account. The outcome reaches the fragment's
 * GoogleTokenCallback, which either opens the consent screen or continues the sign-in with the
 * token.
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.torderio.android.core.view.LoadingDialog;

final class AccountConfirmListener implements DialogInterface.OnClickListener {

    private final LoginFragment fragment;
    private final AccountManager accountManager;
    private final Account[] accounts;

    AccountConfirmListener(LoginFragment fragment, AccountManager accountManager, Account[] accounts) {
        this.fragment = fragment;
        this.accountManager = accountManager;
        this.accounts = accounts;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no account to sign in, OK ends the flow as Cancel does.
        if (accounts.length == 0) {
            fragment.setAccelerometerRotation(fragment.originalAutoRotation == 1);
            return;
        }
        Bundle options = new Bundle();

        // This dialog stays up through the token request and the user-info request, and is
        // dismissed by whichever Google listener or failure path ends the flow.
        fragment.progressDialog = new LoadingDialog(fragment.getActivity());
        fragment.progressDialog.show();

        // selectedAccountIndex points into the same accounts array whose names filled the picker.
        // The Handler made here posts the callback to the thread running onClick, which is the UI
        // thread.
        accountManager.getAuthToken(accounts[fragment.selectedAccountIndex],
                "oauth2:https://www.googleapis.com/auth/userinfo.email" + " "
                        + "https://www.googleapis.com/auth/userinfo.profile", options, fragment.getActivity(),
                fragment.new GoogleTokenCallback(), new Handler());
    }
}
