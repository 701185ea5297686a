/*
 * Handles the instruction dialog's OK: it closes the dialog, saves the don't-show-again choice
 * when the box is ticked, and hides both the floating button and the close view.
 */
package com.torderio.android.core;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

final class OkClickListener implements View.OnClickListener {

    final SdkFloatingButton owner;
    private final Dialog dialog;
    private final CheckBox checkBox;

    OkClickListener(SdkFloatingButton sdkFloatingButton, Dialog dialog,
	    CheckBox checkBox) {
	owner = sdkFloatingButton;
	this.dialog = dialog;
	this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
	dialog.dismiss();

	// checked don't show again check box
	if (checkBox.isChecked()) {
	    // Once saved, a later drop over the close view hides the button directly without this
	    // dialog.
	    owner.settings.setInstructionHidden();
	}

	// hide floating action button
	owner.fab.setVisibility(View.GONE);
	owner.closeView.setVisibility(View.GONE);
    }
}
