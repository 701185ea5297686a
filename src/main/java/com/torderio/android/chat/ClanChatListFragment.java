/*
 * Builds the clan list screen in code as a centred spinner over a ListView with a search header.
 * Once the activity exists it requests the first page of clans, and clanListListener appends the
 * parsed items to clans and saves the cursor and count that onLoadMore reads to fetch later pages.
 * A search action clears searchResults, moves the list to searchAdapter and fills it from
 * searchListener, while an empty search moves back to the kept clan list. Every response or error
 * hides the spinner and shows the list.
 */
package com.torderio.android.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.adapters.ClanListAdapter;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.listener.EndlessScrollListener2;
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's clans under a search header, pages more clans in as the list scrolls, swaps to
 * a separate adapter for search results, and on tap opens the clan's conversation or hands off to
 * the TordeRio app or website.
 */
public class ClanChatListFragment extends ChatBaseFragment implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
		EndlessScrollListener2.LoadMoreListener {

	/**
	 * Takes no arguments; all state is set up in onActivityCreated.
	 */
	public static ClanChatListFragment newInstance() {
		return new ClanChatListFragment();
	}

	/**
	 * The page length the server is expected to return; onLoadMore asks for another page only when
	 * the last response's count equals it.
	 */
	private static final int LOAD_PAGE_SIZE = 10;
	private static final int SEARCH_PAGE_SIZE = 20;
	private static final int INITIAL_PAGE_SIZE = 10;
	private static final String TAG = ClanChatListFragment.class
			.getSimpleName();

	/**
	 * Paging token taken from each clan-list response and sent with the next request; starts empty
	 * and stays empty when a response has no cursor.
	 */
	private String cursor;
	/**
	 * Count from the most recent clan-list response, not the running total held in clans.
	 */
	private int totalCount;

	/**
	 * Holds every page of clans loaded so far; clanAdapter is built on this same list, so adding
	 * to it and notifying updates the rows.
	 */
	private ArrayList<ClanItem> clans;
	/**
	 * Backs searchAdapter and is emptied before each new search, so results from different queries
	 * never mix.
	 */
	private ArrayList<ClanItem> searchResults;

	private ClanListAdapter clanAdapter;
	private ClanListAdapter searchAdapter;

	private AppSettings session;

	private ListView listView;
	private View headerView;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The spinner and list share a RelativeLayout so the spinner can sit centred over the list
		// while the list is hidden.
		RelativeLayout view = new RelativeLayout(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24.0F),
				DeviceUtils.dpToPx(context, 24.0F));
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		// The spinner starts visible and the list hidden; the listeners swap them when the first
		// response or error arrives.
		progressBar.setVisibility(View.VISIBLE);

		headerView = createSearchHeader();

		listView = new ListView(context);
        ViewUtils.setupListView(listView);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		// Passing false for isSelectable keeps the search header from being clicked. Because of
		// the header, getAdapter returns a HeaderViewListAdapter and item positions are shifted by
		// one.
		listView.addHeaderView(headerView, null, false);
		listView.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams listviewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listviewParams);
		listView.setOnItemClickListener(this);
		// The scroll listener calls onLoadMore, which pages only while the clan adapter is
		// showing.
		listView.setOnScrollListener(new EndlessScrollListener2(this));

		view.addView(progressBar);
		view.addView(listView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The session provides the user id that goes into the deep link in onItemClick.
		session = AppSettings.getInstance().init(context);
		searchBox.setOnEditorActionListener(this);

		cursor = "";

		clans = new ArrayList<ClanItem>();
		searchResults = new ArrayList<ClanItem>();

		clanAdapter = new ClanListAdapter(context, clans);
		searchAdapter = new ClanListAdapter(context, searchResults);

		listView.setAdapter(clanAdapter);
		// Starts the first page with the empty cursor; later pages go through getClans in
		// onLoadMore.
		apiClient.getClanList(TAG, cursor, clanListListener, clanListErrorListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The parent's adapter is the header wrapper, which takes the header row into account, so
		// position maps to the right ClanItem in either the clan or the search list.
		final ClanItem item = ((ClanItem) parent.getAdapter().getItem(position));

		// memberStatus is parsed with an empty-string default, so equals is never called on null
		// for parsed items.
		if (item.getMemberStatus().equals("joined")) {
			Bundle bundle = new Bundle();
			bundle.putString("topicId", item.getClanId());

			final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			// An existing CONVERSATION fragment is passed to transaction.a before the new one
			// is shown under the same tag.
			final Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
			if (prev != null) {
				transaction.remove(prev);
			}
			// Adding to the back stack and hiding this fragment means Back removes the
			// conversation and shows the list again.
			transaction.addToBackStack("CONVERSATION");
			transaction.hide(this);

			ConversationFragment conversationFragment = ConversationFragment
					.newInstance(bundle);
			conversationFragment.show(transaction, "CONVERSATION");
		} else {
			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				String data;
				try {
					// Each value is URI-encoded, so a name with spaces or '&', for example, can't
					// break the query string.
					data = String.format(
							"torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
							Uri.encode(item.getClanId()),
							Uri.encode(item.getName()),
							Uri.encode(AppUtils.getApiKey(context)),
							Uri.encode(String.valueOf(session.getUserId())));

					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(data));
					// Restricting the intent to the package sends it only to the TordeRio app, whose
					// presence was checked above.
					intent.setPackage("com.ralbetec.torderio");

					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// Without the app installed, the tap goes to the website instead.
				AppUtils.openWebsite(context);
			}
		}
	}

	@Override
	public void onLoadMore() {
		final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
		// Search results are not paged: their responses carry no cursor or count, and this check
		// skips loading while searchAdapter is shown.
		if (headerViewListAdapter.getWrappedAdapter() == clanAdapter) {
			// a full page means more clans may follow
			if (totalCount == LOAD_PAGE_SIZE) {
				// For example, a response with count 10 asks for the next page with the stored
				// cursor, while a count of 7 stops paging until a later response resets
				// totalCount.
				apiClient.getClans(TAG, cursor,
					clanListListener, clanListErrorListener);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// clear previous results
			if (!TextUtils.isEmpty(v.getText())) {
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);

				searchResults.clear();
				listView.setAdapter(searchAdapter);
				apiClient.searchClans(TAG, v.getText().toString(), searchListener, searchErrorListener);
				apiClient.trackEvent("search_clan");
			}else{
				listView.setAdapter(clanAdapter);
			}
		}
		// Returning false leaves the action unconsumed, so the default editor handling still runs.
		return false;
	}

	private Response.Listener<JSONObject> clanListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject result) {
			Logger.debug(context, "get list chat clan request success");
			Logger.log(result.toString());

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			final boolean status = JsonParser.getBoolean(result, "status");
			final int errorCode = JsonParser.getInt(result, "errorCode");

			// A page is accepted only if status is true and errorCode is 0; otherwise the error
			// message is shown and clans is left as it was.
			if (status && (errorCode == 0)) {

				JSONObject data = JsonParser.getJSONObject(result, "data");
				totalCount = JsonParser.getInt(data, "count");
				cursor = JsonParser.getString(data, "cursor", "");
				
				JSONArray clansArray = JsonParser.getJSONArray(data, "clans");

				JSONObject object;
				ClanItem item;
				
				// Missing fields get 0 or an empty string, so each item is added even when its
				// object is incomplete.
				for (int i = 0, length = clansArray.length(); i < length; i++) {
					object = JsonParser.getJSONObjectAt(clansArray, i);

					item = new ClanItem();
					item.setLevel(JsonParser.getInt(object, "level"));
					item.setTotalMember(JsonParser.getInt(object, "totalMember"));
					item.setTotalPost(JsonParser.getInt(object, "totalPost"));
					item.setTotalComment(JsonParser.getInt(object, "totalComment"));
					item.setTotalTip(JsonParser.getInt(object, "totalTip"));
					item.setClanId(JsonParser.getString(object, "clanId", ""));
					item.setName(JsonParser.getString(object, "name", ""));
					item.setImage(JsonParser.getString(object, "image", ""));
					item.setCover(JsonParser.getString(object, "cover", ""));
					item.setStatus(JsonParser.getString(object, "status", ""));
					item.setMemberStatus(JsonParser.getString(object, "memberStatus", ""));
					item.setRole(JsonParser.getString(object, "role", ""));
					item.setTimestamp(JsonParser.getString(object, "timestamp", ""));
					// Pages are appended, not replaced, so the list grows with each onLoadMore
					// response.
					clans.add(item);
				}

				// The empty message appears only if no clans have loaded at all; an empty later
				// page just refreshes the list.
				if (clans.isEmpty()) {
					showEmptyMessage(listView, daoManager.getStringByKey("no_clan_found", languageCode));
				} else {
					clanAdapter.notifyDataSetChanged();
				}
			} else {
				showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
			}
		}
	};

	private Response.ErrorListener clanListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(context, "get list chat clan request error");
			error.printStackTrace();

			// On a failed request the spinner is still hidden so the error message is not covered.
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
		}
	};

	private Response.Listener<JSONObject> searchListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject result) {
			Logger.debug(context, "search chat clan request success");
			Logger.log(result.toString());

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			final boolean status = JsonParser.getBoolean(result, "status");
			final int errorCode = JsonParser.getInt(result, "errorCode");

			if (status && (errorCode == 0)) {
				JSONObject data = JsonParser.getJSONObject(result, "data");
				// Search results are read from "results" and, unlike the clan list, no cursor or
				// count is stored.
				JSONArray clansArray = JsonParser.getJSONArray(data,
						"results");

				JSONObject object;
				ClanItem item;
				
				for (int i = 0, length = clansArray.length(); i < length; i++) {
					object = JsonParser.getJSONObjectAt(clansArray, i);

					item = new ClanItem();
					item.setLevel(JsonParser.getInt(object, "level"));
					item.setTotalMember(JsonParser.getInt(object, "totalMember"));
					item.setTotalPost(JsonParser.getInt(object, "totalPost"));
					item.setTotalComment(JsonParser.getInt(object, "totalComment"));
					item.setTotalTip(JsonParser.getInt(object, "totalTip"));
					item.setClanId(JsonParser.getString(object, "clanId", ""));
					item.setName(JsonParser.getString(object, "name", ""));
					item.setImage(JsonParser.getString(object, "image", ""));
					item.setCover(JsonParser.getString(object, "cover", ""));
					item.setStatus(JsonParser.getString(object, "status", ""));
					item.setMemberStatus(JsonParser.getString(object, "memberStatus", ""));
					item.setRole(JsonParser.getString(object, "role", ""));
					item.setTimestamp(JsonParser.getString(object, "timestamp", ""));
					searchResults.add(item);
				}
				// searchResults was cleared when the search began, so an empty list here means
				// this query matched nothing.
				if (searchResults.isEmpty()) {
					showEmptyMessage(listView, daoManager.getStringByKey("no_clan_found", languageCode));
				} else {
					searchAdapter.notifyDataSetChanged();
				}
			} else {
				showEmptyMessage(listView, "Server is busy. Please try again later!");
			}
		}
	};

	private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(context, "search chat clan request error");
			error.printStackTrace();

			// Same as the clan error path: show the list and put the request-error text in it.
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
		}
	};
}
