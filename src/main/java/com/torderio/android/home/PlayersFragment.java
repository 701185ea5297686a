/*
 * Lists players page by page, with an invite row at the top of the list. onViewCreated binds a new
 * list to UserListAdapter and requests the first page with the stored cursor. responseListener
 * appends each parsed player, stores the returned cursor and page count, and sets the count label.
 * reloadPlayers asks for the next page only when the last page was full. Tapping a player opens
 * that player in the installed app through a deep link, or opens the website if the app is
 * missing, and tapping the invite row posts InviteUserPlayGame.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import de.greenrobot.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener2;
import com.torderio.android.core.listener.EndlessScrollListener2.LoadMoreListener;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapters.UserListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersFragment extends BaseFragment implements OnClickListener, OnItemClickListener,
		LoadMoreListener {

	private static final String TAG = PlayersFragment.class.getSimpleName();

	/**
	 * Holds the inherited language taken in onCreateView, and every later label lookup uses it,
	 * including those in both response callbacks.
	 */
	private String locale;

	private UserListAdapter adapter;
	private ArrayList<ChatPlayer> players;
	/**
	 * Paging token sent with each request. It is "" for the first page, then whatever the last
	 * successful response returned, or "" when that response had none.
	 */
	private String cursor = "";
	/**
	 * Count reported by the last successful page. It stays 0 until one arrives, so reloadPlayers
	 * sends nothing before the first response.
	 */
	private int itemCount;

	private ListView playerList;
	private TextView countText;
	private ProgressBar loadingView;
	private View headerView;

	private static final String KEY_STATUS = "status";
	private static final String KEY_ERROR_CODE = "errorCode";
	private static final String KEY_DATA = "data";

	private static final String KEY_TOTAL = "total";
	private static final String KEY_CURSOR = "cursor";

	/**
	 * Page length that marks a page as full; reloadPlayers fetches more only when itemCount equals
	 * it.
	 */
	private static final int PAGE_SIZE = 10;
	private static final String COLOR_GRAY = "#8e8e93";
	private static final String COLOR_GRAY_LIGHT = "#c7c7cc";
	
	public static PlayersFragment newInstance() {
		return new PlayersFragment();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The language of the labels, as the other pages read it.
		locale = language;
		RelativeLayout contentView = new RelativeLayout(context);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// loading
		loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loadingView.setIndeterminate(true);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(
				context, 24), DeviceUtils.dpToPx(context, 24));
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.setLayoutParams(loadingParams);
		// The spinner starts visible while the label and list start hidden, and both callbacks
		// reverse these states when a response or error arrives.
		loadingView.setVisibility(View.VISIBLE);
		
		// count text
		countText = new TextView(context);
		ViewUtils.assignId(countText);			// create new id
		countText.setTextSize(14);
		countText.setTextColor(Color.parseColor(COLOR_GRAY_LIGHT));
		countText.setGravity(Gravity.CENTER_VERTICAL);
		countText.setVisibility(View.INVISIBLE);
		countText.setPadding(DeviceUtils.dpToPx(context, 8), 0, 0, 0);
		// The list is anchored below this 36dp label by the label's id, so the label needs no
		// RelativeLayout rules of its own.
		LayoutParams tvParams = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36));
		countText.setLayoutParams(tvParams);
		
		// header view
		headerView = createAddRow(daoManager.getStringByKey("invite_friends", locale));
		AppUtils.assignViewId(headerView);
		headerView.setClickable(true);
		headerView.setOnClickListener(this);
		
		// player list
		playerList = new ListView(context);
		ViewUtils.assignId(playerList);
		playerList.setDivider(null);
		playerList.setCacheColorHint(Color.TRANSPARENT);
		// The header is added here in onCreateView, before onViewCreated calls setAdapter, which
		// older ListView versions require for headers.
		playerList.addHeaderView(headerView);
		playerList.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.BELOW, countText.getId());
		playerList.setLayoutParams(listParams);
		playerList.setOnItemClickListener(this);
		// The scroll listener receives this fragment as its LoadMoreListener.
		playerList.setOnScrollListener(new EndlessScrollListener2(this));
		
		contentView.addView(loadingView);
		contentView.addView(countText);
		contentView.addView(playerList);
		
		return contentView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each created view gets a new list, but cursor and itemCount are fields that keep their
		// values, so the request below uses whatever cursor the last response left.
		players = new ArrayList<ChatPlayer>();
		
		adapter = new UserListAdapter(context, players);
		playerList.setAdapter(adapter);
		
		// send request
		requestManager.getPlayers(TAG, cursor, responseListener, errorListener);
	}

	@Override
	public void onClick(View v) {
		// The comparison is by id, and the header is the only view for which this fragment
		// registers as click listener.
		if (v.getId() == headerView.getId()) {
			EventBus.getDefault().post(new TordeRioEvent.InviteUserPlayGame());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without the package installed, no link is built and the website opens instead.
		if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
			ChatPlayer player = (ChatPlayer) parent.getItemAtPosition(position);
			try {
				String url = null;
				// A non-empty aliasId selects the alias link; otherwise the user link is built.
				// The last value is the current user's id. Every value is Uri.encode'd so names
				// cannot break the query, e.g. "Ann & Bo" becomes "Ann%20%26%20Bo".
				if (!TextUtils.isEmpty(player.getAliasId()))
					url = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
							Uri.encode(player.getAliasId()), Uri.encode(player.getFullName()),
							Uri.encode(AppUtils.getApiKey(context)), Uri.encode(sessionManager.getUserId()));
				else 
					url = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", 
							Uri.encode(player.getUserId()), Uri.encode(player.getFullName()),
							Uri.encode(AppUtils.getApiKey(context)), Uri.encode(sessionManager.getUserId()));
				// setPackage limits the intent to that one app, so no other handler of the link
				// scheme receives it.
				Intent torderioIntent = new Intent(Intent.ACTION_VIEW);
				torderioIntent.setPackage("com.ralbetec.torderio");
				torderioIntent.setData(Uri.parse(url));
				startActivity(torderioIntent);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			AppUtils.openWebsite(context);
		}
	}

	/* -------------------------------------------------*
	 * Responses
	 * -------------------------------------------------*/
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.info(context, "Get players request success");
			Logger.debug(response.toString());
			parsePlayers(response);
		}

		private void parsePlayers(JSONObject response) {
			// Visibility is switched before the status check, so even a response that reports
			// failure hides the spinner and shows the label and list; on failure nothing else
			// changes.
			loadingView.setVisibility(View.GONE);
			countText.setVisibility(View.VISIBLE);
			playerList.setVisibility(View.VISIBLE);
			
			boolean status = JsonParser.getBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.getInt(response, KEY_ERROR_CODE);
			// Only a response with status true and errorCode 0 is parsed; status true with
			// errorCode 3 is dropped without any message.
			if (status && errorCode == 0) {
				JSONObject data = JsonParser.getJsonObject(response, KEY_DATA);
				// total is kept only for display text. itemCount takes the count field that
				// reloadPlayers compares with PAGE_SIZE. cursor, "" when absent, is sent with the
				// next request.
				String total = JsonParser.getStringOr(data, KEY_TOTAL, "0");
				itemCount = JsonParser.getInt(data, "count");
				cursor = JsonParser.getStringOr(data, KEY_CURSOR, "");
				
				JSONArray playerArray = JsonParser.getJsonArray(data, "players");
				// Each element becomes a ChatPlayer, and absent string fields become "" so later
				// Uri.encode and display calls get text.
				for (int i = 0, count = playerArray.length(); i < count; i++) {
					JSONObject playerObject = JsonParser.getJsonObjectAt(playerArray, i);
					ChatPlayer player = new ChatPlayer();
					player.setUserId(JsonParser.getStringOr(playerObject, "userId", ""));
					player.setAliasId(JsonParser.getStringOr(playerObject, "aliasId", ""));
					player.setAliasNum(JsonParser.getStringOr(playerObject, "aliasNum", ""));
					player.setFullName(JsonParser.getStringOr(playerObject, "fullname", ""));
					player.setAvatar(JsonParser.getStringOr(playerObject, "avatar", ""));
					player.setFollowed(JsonParser.getBoolean(playerObject, "followed"));
					player.setFollowedMe(JsonParser.getBoolean(playerObject, "followedMe"));
					player.setTotalFollower(JsonParser.getInt(playerObject, "totalFollower"));
					players.add(player);
				}
				// players holds every page loaded so far, so this branch runs only when no page
				// has yet delivered a player. The label is added to the list's RelativeLayout
				// parent and registered as the list's empty view.
				if (players.isEmpty()) {
					TextView empty = new TextView(getActivity());
					empty.setText(daoManager.getStringByKey("no_player", locale));
					empty.setTextColor(Color.parseColor(COLOR_GRAY));
					empty.setGravity(Gravity.CENTER);
					((ViewGroup) playerList.getParent()).addView(empty, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					playerList.setEmptyView(empty);
					
				} else {
					// A total of "25" yields "25 " followed by the label looked up for "players";
					// the number comes from the response, not from players.size().
					countText.setText(total + " " + daoManager.getStringByKey("players", locale));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * On any request error, this switches to the same visible layout as a success and registers a
	 * "request_error" label as the list's empty view, added to the list's parent.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info(context, "Get players request error");
			Logger.debug("Request error: " + error.getMessage());
			
			loadingView.setVisibility(View.GONE);
			countText.setVisibility(View.VISIBLE);
			playerList.setVisibility(View.VISIBLE);
			
			TextView empty = new TextView(getActivity());
			empty.setText(daoManager.getStringByKey("request_error", locale));
			empty.setTextColor(Color.parseColor(COLOR_GRAY));
			empty.setGravity(Gravity.CENTER);
			((ViewGroup) playerList.getParent()).addView(empty, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			playerList.setEmptyView(empty);
		}
	};

	@Override
	public final void reloadPlayers() {
		// a full page means more players may follow
		if (itemCount == PAGE_SIZE) {
			requestManager.getPlayers(TAG, cursor, responseListener, errorListener);
		}
	}
}
