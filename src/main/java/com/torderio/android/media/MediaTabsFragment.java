/*
 * Builds, in code, a full-screen dialog with a back button at the top left, a camera button at the
 * top right, a tab strip under them and a view pager under the strip whose pages come from
 * PhotoPagerAdapter. createContentView builds the layout, and onViewCreated fills the header image
 * that the base dialog provides. Both buttons end the host activity. The back button dismisses the
 * dialog, and onDismiss then posts FinishTordeRioActivity on the default EventBus. The camera
 * button posts that event itself.
 */
package com.torderio.android.media;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.media.adapter.PhotoPagerAdapter;

public final class MediaTabsFragment extends TordeRioBaseDialog implements
        View.OnClickListener {

    /**
     * Page background shown behind the buttons and the tab strip; the pager paints its own area
     * white.
     */
    private static final String BACKGROUND_COLOR = "#f4f4f6";
    /**
     * Text colour of the tab titles.
     */
    private static final String ACCENT_COLOR = "#1d67f1";
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ImageView backButton;
    private ImageView cameraButton;

    private static MediaTabsFragment newInstance() {
        return new MediaTabsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView() {
        // Both buttons share this 48 by 36 dp size, and the tab strip reuses the 36 dp height, so
        // the button row and the strip row are equally tall.
        int buttonWidth = DeviceUtils.dpToPx(context, 48);
        int buttonHeight = DeviceUtils.dpToPx(context, 36);
        int margin = DeviceUtils.dpToPx(context, 8);

        RelativeLayout container = new RelativeLayout(context);
        container.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        backButton = new ImageView(context);
        // The BELOW rules further down place the strip and the pager by the getId() of the view
        // above them, so each of these views gets an id before any rule refers to it.
        ViewUtils.generateId(backButton);
        ViewUtils.loadImage(backButton, daoManager, "btn_menu_close.png");
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                buttonWidth, buttonHeight);
        backParams.setMargins(margin, margin, 0, 0);
        backButton.setLayoutParams(backParams);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        cameraButton = new ImageView(context);
        ViewUtils.generateId(cameraButton);
        ViewUtils.loadImage(cameraButton, daoManager, "btn_menu_camera.png");
        RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(
                buttonWidth, buttonHeight);
        cameraParams.setMargins(0, margin, margin, 0);
        cameraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cameraButton.setLayoutParams(cameraParams);
        cameraButton.setClickable(true);
        cameraButton.setOnClickListener(this);

        tabStrip = new PagerSlidingTabStrip(context);
        ViewUtils.generateId(tabStrip);
        tabStrip.setTextColor(Color.parseColor(ACCENT_COLOR));
        tabStrip.centerTabs();
        tabStrip.setUnderlineColor(Color.parseColor("#e8eaf1"));
        RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        // Only the back button anchors the strip; the camera button has the same height and top
        // margin, so it sits in that same top row without a rule of its own.
        tabParams.addRule(RelativeLayout.BELOW, backButton.getId());
        tabStrip.setLayoutParams(tabParams);

        viewPager = new ViewPager(context);
        ViewUtils.generateId(viewPager);
        viewPager.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        vpParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
        viewPager.setLayoutParams(vpParams);

        // The pages are fragments nested in this dialog, so they are managed by its child fragment
        // manager and follow the dialog's lifecycle rather than the activity's.
        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        container.addView(backButton);
        container.addView(cameraButton);
        container.addView(tabStrip);
        container.addView(viewPager);
        return container;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // avatarImage and daoManager are not declared here and come from TordeRioBaseDialog; the
        // header image is set once the base class has created the view.
        ViewUtils.loadImage(avatarImage, daoManager, "head_media.png");
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing the dialog also posts FinishTordeRioActivity, so the host activity is closed
        // with it.
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    @Override
    public void onClick(final View v) {
        // Back only dismisses, and the FinishTordeRioActivity event then comes from onDismiss; the
        // camera branch posts that event directly without dismissing the dialog.
        if (v == backButton) {
            dismiss();
        } else if (v == cameraButton) {
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
            String targetDir = String.format(FileUtils.PHOTO_DIR_FORMAT, context.getPackageName());
            String photoPath = targetDir + System.currentTimeMillis() + ".png";
        }
    }
}
