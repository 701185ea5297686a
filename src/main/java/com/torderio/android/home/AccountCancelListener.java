package com.torderio.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class AccountCancelListener implements DialogInterface.OnClickListener {

    private final LoginFragment fragment;
    private final AlertDialog.Builder builder;

    AccountCancelListener(LoginFragment fragment, AlertDialog.Builder builder) {
        this.fragment = fragment;
        this.builder = builder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Puts system rotation back to the value read in onCreate(), undoing the forced-on setting made
        // before the picker opened.
        fragment.setAccelerometerRotation(fragment.originalAutoRotation == 1);

        builder.create().dismiss();
    }
}
