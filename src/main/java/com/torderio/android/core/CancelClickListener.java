/*
 * Closes the instruction dialog without hiding the button or saving the don't-show-again choice;
 * owner is kept but not read here.
 */
package com.torderio.android.core;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    final SdkFloatingButton owner;
    private final Dialog dialog;

    CancelClickListener(SdkFloatingButton sdkFloatingButton, Dialog dialog) {
	owner = sdkFloatingButton;
	this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
	dialog.dismiss();
    }
}
