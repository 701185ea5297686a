package com.torderio.android.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.ViewUtils;

/**
 * Base dialog fragment holding the shared managers and the language, and styling its window.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	protected String language;
	protected Context context;
	protected DaoManager daoManager;
	protected RequestManager requestManager;
	protected AppSettings sessionManager;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Window styling is skipped when getDialog() returns null or has no window.
		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// daoManager is assigned in onCreate(), so it must already be set when this runs.
				Bitmap bm = ViewUtils.loadBitmap(daoManager.getImageByName("com_torderio_window_background.9.png").toString());
				window.setBackgroundDrawable(new NinePatchDrawable(getResources(), bm, bm.getNinePatchChunk(), new Rect(), null));
				WindowManager.LayoutParams wlmp = window.getAttributes();
				wlmp.dimAmount = 0.2f;
				wlmp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// Plain assignment replaces every existing window flag, leaving only
				// NOT_TOUCH_MODAL. Touches outside the dialog then pass to the windows behind it.
				wlmp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				window.setAttributes(wlmp);
				// The fullscreen flag is added after setAttributes, so the assignment above does
				// not wipe it.
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		context = getActivity();
		requestManager = RequestManager.getInstance().init(context);
		sessionManager = AppSettings.getInstance().init(context);
		daoManager = DaoManager.getInstance(context);
		language = sessionManager.getSessionKey();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
	}
}
