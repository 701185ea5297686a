/*
 * Builds a screen in code that fetches clans from the API one cursor page at a time and shows them
 * in a list, under a count line and below a create-clan row used as the list header. onCreateView
 * builds the views, and onViewCreated binds the shared clans list to the adapter and sends the
 * first request. Each successful response appends parsed ClanItem objects and stores the next
 * cursor and that page's count. The EndlessScrollListener calls loadNextPage, which requests
 * another page only while the last page was full. Tapping the header posts an EventBus event, and
 * tapping a clan opens it in a separate app through a deep link.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.listener.EndlessScrollListener.LoadMoreListener;
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapters.ClanListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get person joined clan list using cursor
 * 
 * Parse JSON data
 */
public class ClanListFragment extends BaseFragment implements OnClickListener, OnItemClickListener, LoadMoreListener{

    private ProgressBar progressBar;
    private TextView clanCountView;
    private View createClanView;
    private ListView clanList;
    
    /**
     * Grows across pages, because each success response appends to it and nothing here clears it;
     * the same list is handed to the adapter.
     */
    private ArrayList<ClanItem> clans;
    private ClanListAdapter clanAdapter;
    /**
     * The count of clans in the most recent page, which loadNextPage compares against PAGE_SIZE.
     */
    private int itemCount;
    
    private static final String 	HINT_COLOR					= "#c7c7cc";
    /**
     * Expected number of clans in a full page.
     */
    private static final int 		PAGE_SIZE 					= 10;
 
	private static final String 	TOTAL_KEY 					= "total";
	private static final String 	STATUS_KEY 					= "status";
	private static final String 	ERROR_CODE_KEY 				= "errorCode";
	private static final String 	DATA_KEY 					= "data";
	private static final String 	CURSOR_KEY 					= "cursor";
	
	private static final String TAG = ClanListFragment.class.getSimpleName();
	
	public static ClanListFragment newInstance(){
		return new ClanListFragment();
	}

	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout contentContainer = new RelativeLayout(context);
		contentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// ProgressBar
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		// A 24dp square spinner centred in the container, shown until the first response or error
		// arrives.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
		progressBar.setVisibility(View.VISIBLE);
		
		// CLAN COUNT
		clanCountView = new TextView(context);
		// An id is needed so the list's RelativeLayout.BELOW rule can refer to this view.
		ViewUtils.setUniqueId(clanCountView);
		clanCountView.setTextSize(14.0f);
		clanCountView.setTextColor(Color.parseColor(HINT_COLOR));
		clanCountView.setGravity(Gravity.CENTER_VERTICAL);
		// INVISIBLE rather than GONE keeps the 36dp row in the layout, so the list already sits
		// below it before any data arrives.
		clanCountView.setVisibility(View.INVISIBLE);
		clanCountView.setPadding(DeviceUtils.dpToPx(context, 8), 0, 0, 0);
		clanCountView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36)));
		
		// CREATE CLAN ADD VIEW
		createClanView = createAddRow(daoManager.getStringByKey("create_new_clan", language));
		createClanView.setClickable(true);
		createClanView.setOnClickListener(this);
		
		// CLAN LIST
		clanList = new ListView(context);
		ViewUtils.setUniqueId(clanList);
		clanList.setDivider(null);
		// A transparent cache colour hint keeps the list from painting a solid background while it
		// scrolls.
		clanList.setCacheColorHint(0);
		// The header is added before setAdapter in onViewCreated, an order that older ListView
		// versions require.
		clanList.addHeaderView(createClanView);
		clanList.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.BELOW, clanCountView.getId());
		clanList.setLayoutParams(listParams);
		clanList.setOnItemClickListener(this);
		clanList.setOnScrollListener(new EndlessScrollListener(this));
		
		contentContainer.addView(progressBar);
		contentContainer.addView(clanCountView);
		contentContainer.addView(clanList);
		
		return contentContainer;
	}
	

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both listeners write into this list, so it must exist before the first request is sent.
		clans = new ArrayList<>();
		clanAdapter = new ClanListAdapter(context, clans);
		clanList.setAdapter(clanAdapter);
		
		ApiClient.getClans(TAG, pageCursor, clansListener, clansErrorListener);
	}
	

	private Listener<JSONObject> clansListener = new Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug(context, "Get clans request success");
			Logger.verbose(response.toString());
			
			progressBar.setVisibility(View.GONE);
			clanCountView.setVisibility(View.VISIBLE);
			clanList.setVisibility(View.VISIBLE);
			
			boolean status = JsonParser.getBoolean(response, STATUS_KEY);
		    int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
		    
		    // Clans are parsed only when status is true and errorCode is 0; any other reply leaves
		    // the list and the cursor unchanged.
		    if (status && errorCode == 0) {
		    	JSONObject dataObject = JsonParser.getJSONObject(response, DATA_KEY);
		    	// The server's total is shown as text and may exceed the number loaded so far. For
		    	// example, total "23" gives "23 clans" while only 10 rows are shown.
		    	String total = JsonParser.getString(dataObject, TOTAL_KEY, "0");
		    	// For example, a count of 10 allows loadNextPage to fetch again, while a count of
		    	// 7 stops paging.
		    	itemCount = JsonParser.getInt(dataObject, "count");
		    	// Stores the response cursor in pageCursor for the next request; an absent cursor
		    	// becomes an empty string.
		    	pageCursor = JsonParser.getString(dataObject, CURSOR_KEY, "");
		    	
		    	JSONArray clansArray = JsonParser.getJSONArray(dataObject, "clans");
		    	JSONObject clanObject;
		    	for (int i = 0, len = clansArray.length(); i < len; i++) {
		    		clanObject = JsonParser.getJSONObjectAt(clansArray, i);
		    		ClanItem clan = new ClanItem();
		    		clan.setLevel(JsonParser.getInt(clanObject, "level"));
		    		clan.setTotalMember(JsonParser.getInt(clanObject, "totalMember"));
		    		clan.setTotalPost(JsonParser.getInt(clanObject, "totalPost"));
		    		clan.setTotalComment(JsonParser.getInt(clanObject, "totalComment"));
		    		clan.setTotalTip(JsonParser.getInt(clanObject, "totalTip"));
		    		clan.setClanId(JsonParser.getString(clanObject, "clanId", ""));
		    		clan.setName(JsonParser.getString(clanObject, "name", ""));
		    		clan.setImage(JsonParser.getString(clanObject, "image", ""));
		    		clan.setCover(JsonParser.getString(clanObject, "cover", ""));
		    		clan.setStatus(JsonParser.getString(clanObject, "status", ""));
		    		clan.setMemberStatus(JsonParser.getString(clanObject, "memberStatus", ""));
		    		clan.setRole(JsonParser.getString(clanObject, "role", ""));
		    		clan.setTimestamp(JsonParser.getString(clanObject, "timestamp", ""));
		    		// Appending rather than replacing is what lets later pages extend the list
		    		// already shown.
		    		clans.add(clan);
		    	}
		    	
		    	if (clans.isEmpty()) {
		    		showEmptyView(clanList, daoManager.getStringByKey("not_joined_any_clan", language));
		    		
		    	} else {
		    		clanCountView.setText(total + " " + daoManager.getStringByKey("clans", language));
		    		// The adapter was built on this same list, so a refresh shows the appended
		    		// rows.
		    		clanAdapter.notifyDataSetChanged();
		    	}
		    }
		}
	};
	
	private ErrorListener clansErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(context, "Get clans request error");
			Logger.verbose("Request error: " + error.getMessage());
			
			progressBar.setVisibility(View.GONE);
			clanCountView.setVisibility(View.VISIBLE);
			clanList.setVisibility(View.VISIBLE);
			
			// Requests from both the first load and later pages report failures through this
			// listener.
			showEmptyView(clanList, daoManager.getStringByKey("request_error", language));
		}
	};


	@Override
	public void onClick(View view) {
		// Only the header row is wired to this listener, so other views are ignored.
		if (view == createClanView) {
			EventBus.getDefault().post(new TordeRioEvent.CreateNewClan());
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		if (AppUtils.isAppInstalled(context, "com.ralbetec.torderio")) {
			// getItemAtPosition accounts for the header row, so with one header, position 1 maps
			// to the first clan in the list.
			ClanItem clanItem = (ClanItem) listView.getItemAtPosition(position);
			Intent intent;
			try {
				final String accessToken = AppUtils.getAccessToken(context);
				final String userId = sessionManager.getUserId();
				// Each value is passed through Uri.encode so that characters like & or spaces
				// cannot split the query. For example, the name "A&B" becomes "A%26B".
				String deepLinkAddress = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s", Uri.encode(clanItem.getClanId()), Uri.encode(clanItem.getName()), Uri.encode(accessToken), Uri.encode(userId));
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(deepLinkAddress));
				// Setting the package limits the intent to that one app rather than any handler of
				// the scheme.
				intent.setPackage("com.ralbetec.torderio");
				startActivity(intent);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// Runs when the target app is not installed, instead of trying to open the deep link.
			AppUtils.promptInstallTordeRio(context);
		}
	}


	@Override
	public final void loadNextPage() {
		// a full page means there may be more clans to fetch
		if (itemCount == PAGE_SIZE) {
			// Sends the cursor kept in pageCursor from the last response, so this request fetches the
			// page after the clans already shown.
			ApiClient.getClans(TAG, pageCursor, clansListener, clansErrorListener);
		}
	}
}
