/*
 * Stores the row tapped in the Google account picker on the fragment, where AccountConfirmListener
 * reads it once OK is pressed.
 */
package com.torderio.android.home;

import android.content.DialogInterface;

final class AccountChoiceListener implements DialogInterface.OnClickListener {
    private final LoginFragment fragment;

    AccountChoiceListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.selectedAccountIndex = which;
    }
}
