/*
 * Builds a fixed view: an 80dp square container anchored at the bottom centre of this layout with
 * a 10dp bottom margin, holding a 48dp icon centred inside it. The icon image is looked up by name
 * through DaoManager and decoded with ViewUtils, all during construction. Callers reach the
 * container and icon through the two getters.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ViewUtils;

public final class TrashView extends RelativeLayout {

    private FrameLayout container;
    private ImageView trashIcon;

    public TrashView(Context context) {
        super(context);
        container = new FrameLayout(context);
        // Sizes are given in dp and converted to pixels, so the 80dp target keeps the same
        // physical size across screen densities.
        RelativeLayout.LayoutParams containerLayoutParams = new LayoutParams(
                AppUtils.dpToPx(context, 80), AppUtils.dpToPx(context, 80));
        containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        containerLayoutParams.bottomMargin = AppUtils.dpToPx(context, 10);
        container.setLayoutParams(containerLayoutParams);

        trashIcon = new ImageView(context);
        FrameLayout.LayoutParams trashIconLayoutParams = new FrameLayout.LayoutParams(
                AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
        trashIconLayoutParams.gravity = Gravity.CENTER;
        trashIcon.setLayoutParams(trashIconLayoutParams);

        // The bitmap is loaded once, at construction.
        trashIcon.setImageBitmap(ViewUtils.decodeImage(
                DaoManager.getInstance(context).getImageByName("ic_trash.png")));

        container.addView(trashIcon);

        addView(container);
    }

    private void setContainerColor(int color) {
        container.setBackgroundColor(color);
    }

    public FrameLayout getContainer() {
        return container;
    }

    public ImageView getTrashIcon() {
        return trashIcon;
    }
}
