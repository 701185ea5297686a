/*
 * Shows a list of chat players loaded page by page from the API, with a search header that
 * switches the list to server search results and opens a conversation when a row is tapped.
 * onCreateView builds the layout in code, with a centred spinner over a list that starts
 * invisible. onActivityCreated then creates both adapters and asks for the first page. Each
 * response listener hides the spinner, reveals the list and appends the parsed players to its own
 * backing list. onLoadMore asks for the next page with the cursor kept from the last list
 * response. Which adapter is attached decides both what is shown and whether scrolling loads more.
 */
package com.torderio.android.chat;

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

import com.torderio.android.chat.adapters.UserListAdapter;
import com.torderio.android.core.listener.EndlessScrollListener2;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatPlayerListFragment extends ChatBaseFragment implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, EndlessScrollListener2.LoadMoreListener {

    private static final String TAG = ClanChatListFragment.class.getSimpleName();
    private ListView listView;
    private View headerView;
    private ProgressBar progressBar;
    /**
     * Paging token taken from data.cursor in each successful list response. It starts as "" for
     * the first page, and each later request sends whatever the previous response stored.
     */
    private String cursor;
    private static final int PAGE_SIZE = 10;
    /**
     * Backing list for playerAdapter, as searchResults is for searchAdapter. Both adapters hold
     * these same instances, so the lists are changed in place and then notifyDataSetChanged is
     * called.
     */
    private ArrayList<ChatPlayer> players;
    private ArrayList<ChatPlayer> searchResults;
    private UserListAdapter playerAdapter;
    private UserListAdapter searchAdapter;
    /**
     * Holds the "count" value of the most recent list response; onLoadMore only requests another
     * page when it equals PAGE_SIZE.
     */
    private int totalCount;
    private static final int DEFAULT_PAGE_SIZE = 10;

    public static ChatPlayerListFragment newInstance() {
        return new ChatPlayerListFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        // A 24dp square, converted to pixels for the screen density, centred over the list area.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24),
                DeviceUtils.dpToPx(context, 24));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.VISIBLE);

        headerView = createSearchHeader();

        listView = new ListView(context);
        ViewUtils.styleListView(listView);
        listView.setDivider(null);
        // Passing false makes the search header unselectable, so taps on it do not reach
        // onItemClick. Having a header also makes ListView wrap the adapter in a
        // HeaderViewListAdapter, which onLoadMore casts to.
        listView.addHeaderView(headerView, null, false);
        // The list stays INVISIBLE while the spinner shows, and the response and error listeners
        // set it to VISIBLE once a request finishes.
        listView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listParams);
        listView.setOnItemClickListener(this);
        // The scroll listener gets this fragment as its LoadMoreListener, so its load-more
        // callback lands in onLoadMore.
        listView.setOnScrollListener(new EndlessScrollListener2(this));

        layout.addView(progressBar);
        layout.addView(listView);

        return layout;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty cursor makes the first getPlayerList call start from the first page.
        cursor = "";
        // searchBox comes from the base class; registering here sends its keyboard search action
        // to onEditorAction.
        searchBox.setOnEditorActionListener(this);
        players = new ArrayList<>();
        searchResults = new ArrayList<>();
        playerAdapter = new UserListAdapter(context, players);
        searchAdapter = new UserListAdapter(context, searchResults);
        listView.setAdapter(playerAdapter);
        // The fragment's TAG travels with the request, and the results come back through the two
        // listener fields below.
        apiClient.getPlayerList(TAG, cursor, listResponseListener, listErrorListener);
    }

    private Response.Listener<JSONObject> listResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            parseListResponse(response);
        }

        // A response is treated as success only when status is true and errorCode is 0. For
        // example, status true with errorCode 3 shows request_error. Parsed players are appended,
        // so each page adds to the rows already shown.
        private void parseListResponse(JSONObject response) {
            Logger.debug(context, "get list chat player request success");
            Logger.log(response.toString());
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");
            if (status && errorCode == 0) {
                JSONObject data = JsonParser.getJsonObject(response, "data");
                // Overwritten on every page. If count is 10 the next scroll to the end fetches
                // again; if it is 7, loading stops.
                totalCount = JsonParser.getInt(data, "count");
                cursor = JsonParser.getString(data, "cursor", "");
                // This local array shadows the players field, which is why the loop adds through
                // ChatPlayerListFragment.this.players.
                JSONArray players = JsonParser.getJsonArray(data, "players");
                int size = players.length();
                for (int i = 0; i < size; i++) {
                    JSONObject object = JsonParser.getArrayObject(players, i);
                    ChatPlayer player = new ChatPlayer();
                    player.setUserId(JsonParser.getString(object, "userId", ""));
                    player.setAliasId(JsonParser.getString(object, "aliasId", ""));
                    player.setAliasNum(JsonParser.getString(object, "aliasNum", ""));
                    player.setFullname(JsonParser.getString(object, "fullname", ""));
                    player.setAvatar(JsonParser.getString(object, "avatar", ""));
                    player.setFollowed(JsonParser.getBoolean(object, "followed"));
                    player.setFollowedMe(JsonParser.getBoolean(object, "followedMe"));
                    player.setTotalFollower(JsonParser.getInt(object, "totalFollower"));
                    ChatPlayerListFragment.this.players.add(player);
                }
                // Checks the whole accumulated list, so the empty message appears only when
                // nothing was ever loaded. A later empty page leaves the existing rows in place.
                if (ChatPlayerListFragment.this.players.isEmpty()) {
                    showEmptyMessage(listView, daoManager.getStringByKey("no_player_found", languageCode));
                } else {
                    playerAdapter.notifyDataSetChanged();
                }
            } else {
                showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
            }
        }
    };

    private Response.ErrorListener listErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed request leaves cursor unchanged, so a later onLoadMore sends the same
            // cursor again.
            Logger.debug(context, "get list chat clan request error");
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
        }
    };

    private Response.Listener<JSONObject> searchResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            parseSearchResponse(response);
        }

        // Uses the same success test and fields as the list parser but reads no count or cursor,
        // so search results form one unpaged batch.
        private void parseSearchResponse(JSONObject response) {
            Logger.debug(context, "search chat player request success");
            Logger.log(response.toString());
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");
            if (status && errorCode == 0) {
                JSONObject data = JsonParser.getJsonObject(response, "data");
                JSONArray players = JsonParser.getJsonArray(data, "players");
                int size = players.length();
                for (int i = 0; i < size; i++) {
                    JSONObject object = JsonParser.getArrayObject(players, i);
                    ChatPlayer player = new ChatPlayer();
                    player.setUserId(JsonParser.getString(object, "userId", ""));
                    player.setAliasId(JsonParser.getString(object, "aliasId", ""));
                    player.setAliasNum(JsonParser.getString(object, "aliasNum", ""));
                    player.setFullname(JsonParser.getString(object, "fullname", ""));
                    player.setAvatar(JsonParser.getString(object, "avatar", ""));
                    player.setFollowed(JsonParser.getBoolean(object, "followed"));
                    player.setFollowedMe(JsonParser.getBoolean(object, "followedMe"));
                    // Results accumulate here; onEditorAction clears this list before each new
                    // search so queries do not mix.
                    ChatPlayerListFragment.this.searchResults.add(player);
                }
                if (ChatPlayerListFragment.this.searchResults.isEmpty()) {
                    showEmptyMessage(listView, daoManager.getStringByKey("no_player_found", languageCode));
                } else {
                    searchAdapter.notifyDataSetChanged();
                }
            } else {
                showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
            }
        }
    };

    private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.debug(context, "search chat player request error");
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            showEmptyMessage(listView, daoManager.getStringByKey("request_error", languageCode));
        }
    };

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle conversationArgs = new Bundle();
        // parent's adapter is the header wrapper, whose getItem accounts for the header row. The
        // cast therefore works for whichever of the two adapters is attached.
        ChatPlayer player = (ChatPlayer) parent.getAdapter().getItem(position);
        // The conversation is keyed by aliasId when one is present; otherwise, including when it
        // is null, userId is sent instead.
        if (!TextUtils.isEmpty(player.getAliasId())) {
            conversationArgs.putString("aliasId", player.getAliasId());
        } else {
            conversationArgs.putString("userId", player.getUserId());
        }

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Any existing fragment tagged CONVERSATION is removed in the same transaction, so only
        // one conversation stays attached.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack("CONVERSATION");
        // The list is hidden rather than removed and the step is on the back stack, so going back
        // brings the list back with its rows and scroll state.
        transaction.hide(ChatPlayerListFragment.this);
        ConversationFragment fragment = ConversationFragment.newInstance(conversationArgs);
        // show receives the prepared transaction, so the removal, hide and back-stack entry take
        // effect together with adding the conversation.
        fragment.show(transaction, "CONVERSATION");
    }

    @Override
    public final void onLoadMore() {
        // The cast holds because the header view makes ListView wrap the adapter. Comparing the
        // wrapped adapter tells the player list apart from search results.
        if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == playerAdapter) {
            // A full page means more players may be available.
            if (totalCount == PAGE_SIZE) {
                apiClient.getPlayerList(TAG, cursor, listResponseListener, listErrorListener);
            }
        } else {
            if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == searchAdapter) {
                // Search results are not paged.
            }
        }
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the IME search action is handled; other actions fall through to return false,
        // leaving default handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (TextUtils.isEmpty(view.getText())) {
                // An empty query swaps back to the player list, which kept its loaded pages, so no
                // request is made.
                listView.setAdapter(playerAdapter);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                // Cleared before the request so the new results never join those of an earlier
                // query.
                searchResults.clear();
                listView.setAdapter(searchAdapter);
                apiClient.searchPlayers(TAG, view.getText().toString(), searchResponseListener, searchErrorListener);
                // One tracking event is sent for each non-empty search that is submitted.
                apiClient.trackEvent("search_player");
            }
        }
        return false;
    }
}
