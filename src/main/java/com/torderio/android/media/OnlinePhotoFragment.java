/*
 * Shows a three-column grid of photos fetched from the server page by page, with a viewer dialog
 * for a tapped photo. onCreate gets the managers, onCreateView builds a progress bar and a hidden
 * grid in code, and onActivityCreated creates the photo list and adapter, then asks for the first
 * page. Each successful response appends photos to the list the adapter shares, and stores the
 * cursor and count that onLoadMore, called through the scroll listener, uses to decide on the next
 * request. A failed request, or a first page with no photos, puts a localized message in place of
 * the grid.
 */
package com.torderio.android.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.ApiRequestManager;
import com.torderio.android.core.listener.EndlessScrollListener2;
import com.torderio.android.core.listener.EndlessScrollListener2.LoadMoreListener;
import com.torderio.android.core.model.PhotoItem;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.torderio.android.media.adapter.PhotoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlinePhotoFragment extends Fragment implements OnItemClickListener,
		LoadMoreListener {

	/**
	 * Passed as the request tag on every getPhotos call.
	 */
	private static final String TAG = OnlinePhotoFragment.class.getSimpleName();

	/** The Constant PAGE_SIZE. */
	private static final int PAGE_SIZE = 20;

	/** The data list. */
	private ArrayList<PhotoItem> photos;

	/** The cursor. */
	private String cursor;

	/** The count. */
	private int pageCount;

	/** The grid view. */
	private GridView gridView;

	/** The progress bar. */
	private ProgressBar progressBar;

	/** The adapter. */
	private PhotoAdapter adapter;

	/**
	 * Taken from getActivity() in onCreate and used by the view building and both listeners, so it
	 * is set before any of them run.
	 */
	private Context context;

	/** The request manager. */
	private ApiRequestManager requestManager;

	/**
	 * Supplies the language used to look up the localized empty and error messages.
	 */
	private AppSettings settingsManager;

	public static OnlinePhotoFragment newInstance() {
		return new OnlinePhotoFragment();
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public OnlinePhotoFragment() {
	}

	/** Sets up the context and the request and settings managers. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// init() returns the manager, so the chained call yields the initialized instance.
		requestManager = ApiRequestManager.getInstance().init(context);
		settingsManager = AppSettings.getInstance().init(context);
	}

	/** Builds the layout in code: a centered progress bar over a photo grid. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 4dp in pixels, used as both the horizontal and the vertical gap between cells.
		int padding = DeviceUtils.dpToPx(context, 4.0F);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24.0F),
				DeviceUtils.dpToPx(context, 24.0F));
		progressLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressLayout);
		progressBar.setVisibility(View.VISIBLE);

		gridView = new GridView(context);
		gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		// The grid stays invisible until the first response or error arrives, so only the spinner
		// shows while loading.
		gridView.setVisibility(View.INVISIBLE);
		gridView.setOnItemClickListener(this);
		// Registers this fragment as the load-more listener, which is how onLoadMore gets called
		// while scrolling.
		gridView.setOnScrollListener(new EndlessScrollListener2(this));

		// Later children draw on top in a RelativeLayout, so the grid covers the spinner once it
		// becomes visible.
		layout.addView(progressBar);
		layout.addView(gridView);

		return layout;
	}

	/** Attaches the adapter and requests the first page of photos. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter holds this same list, so photos appended by the response listener appear
		// after notifyDataSetChanged. It must exist before the request below can answer.
		photos = new ArrayList<PhotoItem>();
		adapter = new PhotoAdapter(context, photos);
		gridView.setAdapter(adapter);
		// cursor is still null here, which asks for the first page.
		requestManager.getPhotos(TAG, cursor, responseListener, errorListener);
	}

	/**
	 * pageCount holds the "count" of the latest successful response, overwritten each time. For
	 * example, a count of 20 keeps paging, while 7 stops further loads.
	 */
	@Override
	public void onLoadMore() {
		// Only a full page means more photos may be available
		if (pageCount == PAGE_SIZE) {
			requestManager.getPhotos(TAG, cursor, responseListener,
					errorListener);
		}
	}

	/**
	 * Opens the tapped photo in a viewer dialog, closing any viewer that is already open.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Looking up the "PHOTO_VIEWER" tag and removing it in the same transaction keeps only one
		// viewer on screen at a time.
		Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentByTag("PHOTO_VIEWER");
		if (oldFragment != null) {
			transaction.remove(oldFragment);
		}
		// Adding to the back stack lets the back button close the dialog.
		transaction.addToBackStack(null);
		// false marks the value as a remote URL, not a local file path.
		PhotoViewerFragment fragment = PhotoViewerFragment.newInstance(
				photos.get(position).getUrl(), false);
		fragment.show(transaction, "PHOTO_VIEWER");
	}

	/** The response listener. */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		// Hides the spinner and shows the grid on every response, even one whose status check
		// fails. In that case nothing is appended and the cursor and count keep their earlier
		// values.
		@Override
		public void onResponse(JSONObject response) {
			Logger.log(context, "get photo request success");
			Logger.log(response.toString());
			progressBar.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			boolean status = JsonParser.getBoolean(response, "status");
			int errorCode = JsonParser.getInt(response, "errorCode");
			if (status && errorCode == 0) {
				JSONObject data = JsonParser.getJsonObject(response, "data");
				// A missing cursor becomes "", and the next onLoadMore sends that value.
				cursor = JsonParser.getStringOr(data, "cursor", "");
				pageCount = JsonParser.getInt(data, "count");
				JSONArray contents = JsonParser.getJsonArray(data, "photos");
				int length = contents.length();
				// Any field missing from a photo object is stored as "".
				for (int i = 0; i < length; i++) {
					JSONObject photoJson = JsonParser.getJsonObjectAt(contents,
							i);
					PhotoItem photo = new PhotoItem();
					photo.setPhotoId(JsonParser.getStringOr(photoJson, "photoId", ""));
					photo.setType(JsonParser.getStringOr(photoJson, "type", ""));
					photo.setThumb(JsonParser.getStringOr(photoJson, "thumb", ""));
					photo.setUrl(JsonParser.getStringOr(photoJson, "url", ""));
					photos.add(photo);
				}

				// This checks the whole accumulated list, not just this page. If page one brings
				// 20 photos and page two brings none, the list still holds 20 and the grid is
				// refreshed as usual. The message only appears when no photos have arrived at all.
				if (photos.isEmpty()) {
					DaoManager daoManager = DaoManager.getInstance(context);
					String emptyString = daoManager.getStringByKey(
							"no_photo_found", settingsManager.getLanguage());
					showEmptyView(emptyString);
					// Returning skips notifyDataSetChanged, since the list has nothing to show.
					return;
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	/** The error listener. */
	private ErrorListener errorListener = new ErrorListener() {

		// The message becomes the grid's empty view, and the grid only shows an empty view while
		// its adapter has no items. So a failed later page leaves the photos already loaded on
		// screen and the message hidden.
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.log(context, "get photo request error");
			error.printStackTrace();
			progressBar.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			DaoManager daoManager = DaoManager.getInstance(context);
			String emptyString = daoManager.getStringByKey("request_error",
					settingsManager.getLanguage());
			showEmptyView(emptyString);
		}
	};

	/**
	 * Builds a centered gray text view and hands it to the grid as its empty view. The grid then
	 * shows the text while the adapter is empty and hides it otherwise.
	 */
	private void showEmptyView(String text) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.parseColor("#8e8e93"));
		textView.setGravity(Gravity.CENTER);
		// Removing the earlier message first keeps repeated calls, such as an error after an empty
		// page, from stacking text views in the parent.
		if (gridView.getEmptyView() != null) {
			((ViewGroup) gridView.getParent())
					.removeView(gridView.getEmptyView());
		}
		((ViewGroup) gridView.getParent()).addView(textView,
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		gridView.setEmptyView(textView);
	}
}
