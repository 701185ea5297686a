/*
 * Base fragment whose final onCreate fills the shared managers, settings and language. Its two
 * helpers build list UI in code: a fixed-height add row with a separator, and a centered
 * empty-list message.
 */
package com.torderio.android.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;

/**
 * Base fragment holding the shared managers and the language, plus helpers for building list
 * rows.
 */
public class BaseFragment extends Fragment {
	protected String language;
	protected Context context;
	protected DaoManager daoManager;
	protected RequestManager requestManager;
	/**
	 * Reset to an empty string on every onCreate; nothing in this class advances it.
	 */
	protected String pageCursor;
	protected int position;
	protected AppSettings sessionManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle b) {
		super.onCreate(b);
		// onCreate is final, so subclasses cannot skip this setup; context is the host activity,
		// and both helpers below build their views with it.
		context = getActivity();

		pageCursor = "";
		daoManager = DaoManager.getInstance(context);
		requestManager = RequestManager.getInstance().init(context);
		sessionManager = AppSettings.getInstance().init(context);
		
		language = sessionManager.getSessionKey();
	}
	
	protected final View createAddRow(String title) {
		// Row height and icon size are both 64 dp in pixels; the padding is an eighth of that with
		// integer division, e.g. 128 px gives 16 px per side and leaves 96 px for the image.
		int iconSize = DeviceUtils.dpToPx(context, 64);
		
		RelativeLayout row = new RelativeLayout(context);
		// AbsListView.LayoutParams lets the row be returned as a ListView item.
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, iconSize));
		
		ImageView imvAdd = new ImageView(context);
		// The icon needs an id because the title and separator rules anchor to imvAdd.getId().
		ViewUtils.assignViewId(imvAdd);
		ViewUtils.setImageByName(imvAdd, daoManager, "com_torderio_btn_add.png");
		imvAdd.setPadding(iconSize/8, iconSize/8, iconSize/8, iconSize/8);
		imvAdd.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
		
		TextView tvTitle = new TextView(context);
		ViewUtils.assignViewId(tvTitle);
		tvTitle.setText(title);
		tvTitle.setTextSize(14);
		tvTitle.setTextColor(Color.parseColor("#292f33"));
		tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, imvAdd.getId());
		tvTitle.setLayoutParams(params);
		
		View line = new View(context);
		line.setBackgroundColor(Color.parseColor("#e8eaf1"));
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		params.addRule(RelativeLayout.RIGHT_OF, imvAdd.getId());
		// The 1 dp separator starts right of the icon and shares its bottom edge, so it underlines
		// only the text area.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, imvAdd.getId());
		line.setLayoutParams(params);
		
		row.addView(imvAdd);
		row.addView(tvTitle);
		row.addView(line);
		
		return row;
	}
	
	protected final void showEmptyView(ListView listView, String message) {
		TextView emptyText = new TextView(context);
		emptyText.setText(message);
		emptyText.setTextColor(Color.parseColor("#8e8e93"));
		emptyText.setGravity(Gravity.CENTER);
		
		// Any previous empty view is removed from the list's parent first, so repeated calls
		// replace the message instead of stacking them.
		if (listView.getEmptyView() != null) {
			ViewGroup parent = ((ViewGroup) listView.getParent());
			parent.removeView(listView.getEmptyView());
		}
		
		((ViewGroup) listView.getParent()).addView(emptyText,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The list must have a ViewGroup parent; the message fills that parent, and ListView shows
		// it in place of the list while the adapter is empty.
		listView.setEmptyView(emptyText);
	}
}
