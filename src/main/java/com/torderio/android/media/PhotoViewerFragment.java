/*
 * Shows one image in a zoomable dialog, loaded either from a local file path or from a URL.
 * newInstance stores the location and the local flag in the arguments, and onCreate reads them
 * back. onCreateView builds the image view, onActivityCreated loads the image into it with
 * Picasso, and onStart sizes the window to the screen orientation. onCreate reads getArguments()
 * without a check, so an instance made without newInstance has no arguments to read.
 */
package com.torderio.android.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.media.widget.ImageViewTouch;
import com.torderio.android.media.widget.ImageViewTouchBase;

import java.io.File;

public final class PhotoViewerFragment extends DialogFragment {

	/** The context. */
	private Context context;
	
	/**
	 * Holds a file path when fromLocal is true and a URL otherwise.
	 */
	private String imageUrl;
	private boolean fromLocal;
	private ImageViewTouch imageView;

	/**
	 * New instance.
	 *
	 * @param url
	 *            the url or local file path
	 * @param local
	 *            whether the url is a local file path
	 * @return the photo viewer fragment
	 */
	public static PhotoViewerFragment newInstance(String url, boolean local) {
		// The keys must match the ones onCreate reads.
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("IMAGE_URL", url);
		bundle.putBoolean("isFromLocal", local);
		fragment.setArguments(bundle);
		return fragment;
	}

	/** Sizes the dialog window according to the screen orientation. */
	@Override
	public void onStart() {
		super.onStart();
		
		// getDialog() is null when the fragment is not shown as a dialog, so the window setup is
		// skipped then.
		if(getDialog()!=null){
            Window window = getDialog().getWindow();
            if(window!=null){
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.2f;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // This assignment replaces every existing window flag with this single one. With
                // it, touches outside the dialog window go to the windows behind it.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                // Wrap-content stays in effect only when the orientation below is neither portrait
                // nor landscape, since both of those branches call setLayout.
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                window.setAttributes(params);

                int screenWidth = DeviceUtils.getScreenWidth(context);
                int screenHeight = DeviceUtils.getScreenHeight(context);
                int padding = DeviceUtils.dpToPx(context, 8.0F);
                int orientation = AppUtils.getOrientation(context);
                if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                	// Example: a 1080x1920 screen where 8dp is 24px gives 1080 - 48 = 1032 wide
                	// and 1920 * 2 / 3 = 1280 high.
                	window.setLayout(screenWidth - padding * 2, screenHeight * 2 / 3);
                } else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    // Example: a 1920x1080 screen where 8dp is 24px gives 1920 * 2 / 3 = 1280 wide
                    // and 1080 - 48 = 1032 high.
                    window.setLayout(screenWidth * 2 / 3, screenHeight - padding * 2);
                }
            }
        }
	}
	
	/** Reads the image location from the arguments. */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = getActivity();
		fromLocal = getArguments().getBoolean("isFromLocal");
		imageUrl = getArguments().getString("IMAGE_URL");
	}

	/** Builds the layout in code: a zoomable image filling the dialog. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, which is why this
		// happens here and before the layout is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		
		FragmentActivity activity = getActivity();
		RelativeLayout layout = new RelativeLayout(activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		imageView = new ImageViewTouch(activity);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(params);
		layout.addView(imageView);
		return layout;
	}
	
	/** Loads the image from a local file or from the url. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// fromLocal decides whether imageUrl is wrapped in a File or passed to Picasso as a URL
		// string.
		if (fromLocal) {
			Picasso.with(context).load(new File(imageUrl)).into(imageView);
		} else {
			Picasso.with(context).load(imageUrl).into(imageView);
		}
	}
}
