/*
 * A ProgressDialog set to indeterminate mode when it is built. showLoading and hideLoading forward
 * to show and dismiss.
 */
package com.torderio.android.core.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog, with a message when one is given, shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Calls the one-argument constructor first, so the indeterminate setting is applied before the
     * message is set.
     */
    public LoadingDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }

    /** Keeps the dialog up until the code dismisses it: back does not close it. */
    public void disableCancel() {
        setCancelable(false);
    }

    public void showLoading() {
        show();
    }

    public void hideLoading() {
        dismiss();
    }
}
