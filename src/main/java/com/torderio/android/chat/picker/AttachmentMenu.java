/*
 * Builds the attachment bar shown by this popup: a horizontal row of three equal tappable cells
 * for camera, photo and sticker, each with a centered icon. The constructor stores the settings
 * and anchor view that the click handlers later read, so both must be set before any cell is
 * tapped. Each handler dismisses the popup first, then runs a fragment transaction. The
 * transaction removes any dialog fragment already shown under the same tag, adds itself to the
 * back stack, and shows a new dialog fragment under that tag.
 */
package com.torderio.android.chat.picker;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

/**
 * The icons and the daoManager used to load them come from the PickerPopup superclass; this class
 * supplies only the content view and the click behavior.
 */
public final class AttachmentMenu extends PickerPopup {
    private View anchorView;
    private AppSettings settings;

    public AttachmentMenu(Context context, final FragmentManager fragmentManager, View anchorView) {
        super(context, fragmentManager);
        // init data
        settings = AppSettings.getInstance().init(context);
        // The sticker panel is positioned against this view, not against the popup.
        this.anchorView = anchorView;
    }

    @Override
    public final View createContentView(Context context, final FragmentManager fragmentManager) {
        // The root fills its parent and lays its three cells out side by side, in the order they
        // are added at the end of this method.
        LinearLayout rootView = new LinearLayout(context);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout cameraView = new RelativeLayout(context);
        // Width 0 with weight 1.0 lets each of the three cells take a third of the row, e.g. 360
        // px each on a 1080 px wide popup, whatever the icon sizes.
        cameraView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        cameraView.setClickable(true);

        // The color selector gives visible pressed feedback, since the cell itself is the click
        // target and not the icon.
        AppUtils.setViewBackground(cameraView, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
        ImageView cameraIcon = new ImageView(context);
        // the same layout params are shared by all three icons
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraIcon.setLayoutParams(iconLayoutParams);
        // The icon is looked up by file name through daoManager and turned into a bitmap. The name
        // must match a stored image exactly.
        cameraIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_camera.png")));
        cameraView.addView(cameraIcon);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The popup closes before the dialog opens, so the two are never on screen
                // together.
                dismiss();
                // Removing a fragment already tagged "camera" in the same transaction keeps a
                // second camera dialog from stacking on the first. The back-stack entry lets the
                // back key undo the show.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("camera");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // The camera option saved in settings is passed in when the fragment is created,
                // so a change takes effect on the next tap.
                CameraFragment frag = CameraFragment.newInstance(settings.getCameraOption());
                frag.show(ft, "camera");
            }
        });

        RelativeLayout photoView = new RelativeLayout(context);
        photoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        photoView.setClickable(true);

        AppUtils.setViewBackground(photoView, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
        ImageView photoIcon = new ImageView(context);
        photoIcon.setLayoutParams(iconLayoutParams);
        photoIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_photo.png")));
        photoView.addView(photoIcon);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The tag used for lookup must match the tag passed to show below, or the
                // duplicate check never finds the earlier picker.
                Fragment prev = fragmentManager.findFragmentByTag("photoPickerFragment");
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);
                PhotoPickerFragment photoPickerFragment = PhotoPickerFragment.newInstance();
                photoPickerFragment.show(ft, "photoPickerFragment");

            }
        });

        RelativeLayout stickerView = new RelativeLayout(context);
        stickerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        stickerView.setClickable(true);

        AppUtils.setViewBackground(stickerView, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
        ImageView stickerIcon = new ImageView(context);
        stickerIcon.setLayoutParams(iconLayoutParams);
        stickerIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_sticker.png")));
        stickerView.addView(stickerIcon);
        stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("sticker");
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);
                // The anchor view from the constructor is handed to the sticker panel, so the
                // panel is placed relative to the view the menu was opened from.
                StickerPanel frag = StickerPanel.newInstance(anchorView);
                frag.show(ft, "sticker");
            }
        });

        // This order puts camera on the left, photo in the middle and sticker on the right.
        rootView.addView(cameraView);
        rootView.addView(photoView);
        rootView.addView(stickerView);

        return rootView;
    }
}
