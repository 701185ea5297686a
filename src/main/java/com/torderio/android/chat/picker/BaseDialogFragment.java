/*
 * Base for the picker dialogs: it fixes the order of lifecycle work and lets subclasses fill in
 * abstract hooks for content, size, background and anchor. onCreate loads the shared context,
 * DaoManager and user id, then calls initViews. onCreateView drops the title bar, optionally sets
 * a nine-patch background, builds the content and pins the window to the anchor view.
 * onActivityCreated then calls setupListeners. onStart sizes the window and makes it non-modal
 * with a light dim. Several lifecycle methods are final, so subclasses must work through the
 * hooks.
 */
package com.torderio.android.chat.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

public abstract class BaseDialogFragment extends DialogFragment {
    protected Context context;
    protected DaoManager daoManager;
    protected DismissCallback dismissCallback;
    protected String userId;
    private View rootView;

    protected abstract void initViews();

    protected abstract void setupListeners();

    protected abstract View getAnchorView();

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    protected abstract String getBackgroundImageName();

    protected abstract View createContentView();

    protected abstract int getContentPadding();


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context, daoManager and userId are set before initViews(), so subclasses can use them
        // there and after super.onCreate().
        context = getActivity();
        daoManager = DaoManager.getInstance(context);
        userId = AppSettings.getInstance().init(context).getUserId();
        initViews();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.2f;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Plain assignment replaces the window's other flags with this one.
                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
                // it.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                window.setAttributes(params);

                // A height of 0 is a request to fill the screen height. Any other value is used as
                // is, in pixels, with the hook's width.
                int height = getDialogHeight();
                if (height == 0) {
                    window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    window.setLayout(getDialogWidth(), height);
                }
            }
        }
    }

    /**
     * Private and with no caller here, so dismissCallback keeps whatever a subclass assigns to the
     * protected field.
     */
    private void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dismissCallback != null) {
            // the callback is only read here, it is not invoked
            DismissCallback callback = dismissCallback;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // requestFeature must run before content is attached to the window, which is why
                // it comes before createContentView.
                window.requestFeature(Window.FEATURE_NO_TITLE);

                // The hook's string is decoded as base64 bitmap data, not looked up as a resource.
                // Its nine-patch chunk lets the background stretch with the dialog size, and the
                // empty Rect gives it no padding.
                if (getBackgroundImageName() != null) {
                    Bitmap backgroundImage = AppUtils.decodeBitmapFromBase64(getBackgroundImageName());
                    window.setBackgroundDrawable(new NinePatchDrawable(getResources(), backgroundImage, backgroundImage.getNinePatchChunk(), new Rect(), null));
                }
            }
        }
        rootView = createContentView();

        getContentPadding();

        // A null anchor leaves the window at its default position. Otherwise the window's top-left
        // corner is placed at the anchor's top-left on screen, e.g. an anchor at (40, 300) gives x
        // = 40, y = 300 with TOP|LEFT gravity.
        View anchorView = getAnchorView();
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int showLocX = location[0];
            int showLocY = location[1];
            // getDialog() is used without a null check here, so a non-null anchor assumes the
            // fragment is shown as a dialog.
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                params.x = showLocX;

            } else {
                params.x = showLocX;

            }
            params.y = showLocY;

            window.setAttributes(params);
        }

        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does the same placement as onCreateView, for the current position of the anchor view.
     */
    private void positionWindow() {
        View anchorView = getAnchorView();
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int showLocX = location[0];
            int showLocY = location[1];
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                params.x = showLocX;

            } else {
                params.x = showLocX;
            }
            params.y = showLocY;
            window.setAttributes(params);
        }
    }

    /**
     * Converts density-independent pixels with the display's metrics, e.g. 8 dp at a density of
     * 2.0 gives 16 px; the cast truncates any fraction.
     */
    private int dpToPx(float dp) {
        Resources resources = getActivity().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public interface DismissCallback {
        void onDismiss();
    }

}
