/*
 * Shows a leaderboard dialog whose whole layout is built in code: a close button, a button that
 * switches between the overall and friends rankings, and a list with a header row for the current
 * user's own rank. On activity creation it requests the list of boards. With one board it goes
 * straight to that board's player ranking, and with several it lists the boards for the user to
 * pick. Ranking pages come back through Volley listeners that fill shared lists, update the header
 * and hide the spinner, and scrolling asks for the next page with the stored cursor. The list's
 * current adapter is the state each handler checks to know which screen is showing.
 */
package com.torderio.android.leaderboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RequestManager;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener2;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawableBuilder;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.ranking.adapter.AvatarListAdapter;
import com.torderio.android.ranking.adapter.RankingAdapter;
import com.torderio.android.ranking.model.ChannelItem;
import com.torderio.android.ranking.model.RankingEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handlers below use views assigned in createContentView and createHeaderView, so those views
 * must exist before the first request is sent from onActivityCreated.
 */
public class LeaderboardDialog extends TordeRioBaseDialog implements DialogInterface.OnKeyListener, View.OnClickListener,
		AdapterView.OnItemClickListener, EndlessScrollListener2.LoadMoreListener {

	private final static String TAG = LeaderboardDialog.class.getSimpleName();
	/**
	 * onLoadMore asks for another page only when the last response's count equals this value. For
	 * example, a count of 20 fetches more, while 13 or 0 ends paging for that list.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Used only for ranks above 3, so rank 12 shows as "12.". Ranks 1 to 3 show the bare number
	 * over a badge.
	 */
	private static final String RANK_FORMAT = "%1$d.";
	/**
	 * Puts the points before the saved point type, so 150 with type "pts" reads "150 pts".
	 */
	private static final String POINT_FORMAT = "%1$d %2$s";
	private static final String BG_COLOR_LIGHT = "#f4f4f6";
	private static final String DIVIDER_COLOR = "#e8eaf1";
	private static final String TEXT_COLOR_DARK = "#292F33";
	
	/**
	 * Shared by all three response handlers. A response is taken as successful only when status is
	 * true and errorCode is 0.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_ERROR_CODE = "errorCode";
	private static final String KEY_DATA = "data";
	
	// board
	private ArrayList<ChannelItem> leaderboards;
	
	// players
	private ArrayList<RankingEntry> playerList;
	/**
	 * The count from the last players response, compared with PAGE_SIZE in onLoadMore.
	 */
	private int playerCount;
	/**
	 * Sent with the next players request and replaced by each response, falling back to empty. It
	 * is reset to empty whenever the ranking restarts from scratch.
	 */
	private String playerCursor;

	// friends
	private ArrayList<RankingEntry> friendList;
	/**
	 * The friends counterparts of playerCount and playerCursor, kept separately so the two
	 * rankings page independently.
	 */
	private int friendCount;
	private String friendCursor;

	// view
	private View headerView;
	private ImageView closeButton;
	private TextView toggleButton;
	private ProgressBar progressBar;
	private ListView listView;

	private CircularNetworkImageView meAvatar;
	private TextView nameText;
	private TextView pointsText;
	private TextView summaryText;
	private TextView rankText;
	private ImageView rankBadge;

	/**
	 * Every handler compares listView.getAdapter() with this adapter to tell whether the board
	 * list is showing.
	 */
	private AvatarListAdapter leaderboardAdapter;
	private RankingAdapter playerAdapter;
	private RankingAdapter friendAdapter;

	private ColorPalette colorGenerator;
	/**
	 * Set in createHeaderView and reused by loadAvatar as the size of the letter tile.
	 */
	private int avatarSize;

	/**
	 * The board whose ranking is shown. It is set either automatically when only one board exists
	 * or by a tap on the board list, and every ranking and paging request sends it.
	 */
	private String leaderboardId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The palette must be set before loadAvatar runs, because loadAvatar picks a circle color
        // from it.
        colorGenerator = ColorPalette.INSTANCE;
    }

    /**
     * Builds the dialog with a plain constructor and no arguments bundle.
     */
    public static LeaderboardDialog newInstance() {
        return new LeaderboardDialog();
    }

    @Override
    protected final View createContentView() {
		// Both top buttons share this 48 by 36 dp box and an 8 dp margin from the top and outer
		// edge.
		int buttonWidth = DeviceUtils.dpToPx(context, 48);
		int buttonHeight = DeviceUtils.dpToPx(context, 36);
		int margin = DeviceUtils.dpToPx(context, 8);
		
		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.parseColor(BG_COLOR_LIGHT));
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		closeButton = new ImageView(context);
		ViewUtils.assignId(closeButton);
		ViewUtils.setImage(closeButton, daoManager, "btn_menu_close.png");

		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		closeLayout.setMargins(margin, margin, 0, 0);
		closeButton.setLayoutParams(closeLayout);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(this);

		toggleButton = new TextView(context);
		ViewUtils.assignId(toggleButton);
		
		int borderWidth = DeviceUtils.dpToPx(context, 1);
		int borderRadius = DeviceUtils.dpToPx(context, 3);
		
		// Two equal rounded rectangles are layered here. The lower one is padded by 1 dp, so the
		// white upper layer is inset and leaves a 1 dp border around it.
		Drawable dark = new ShapeDrawable(new RoundRectShape(new float[] { 
				borderRadius, borderRadius, borderRadius, borderRadius, 
				borderRadius, borderRadius, borderRadius, borderRadius 
			}, null, null));
		((ShapeDrawable) dark).getPaint().setColor(Color.parseColor("#d8d8d8"));
		((ShapeDrawable) dark).setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		Drawable light = new ShapeDrawable(new RoundRectShape(new float[] { 
				borderRadius, borderRadius, borderRadius, borderRadius, 
				borderRadius, borderRadius, borderRadius, borderRadius 
			}, null, null));
		((ShapeDrawable) light).getPaint().setColor(Color.WHITE);
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { dark, light });
		
		ViewUtils.setBackground(toggleButton, layerDrawable);
		// Starts on "friends" because the overall ranking loads first. onClick compares this label
		// to decide which way to switch.
		toggleButton.setText(daoManager.getStringByKey("friends", userId));
		toggleButton.setTextSize(12);
		toggleButton.setTextColor(Color.parseColor("#8e8e93"));
		toggleButton.setTypeface(toggleButton.getTypeface(), Typeface.BOLD);
		toggleButton.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams toggleLayout = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		toggleLayout.setMargins(0, margin, margin, 0);
		toggleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toggleButton.setLayoutParams(toggleLayout);
		toggleButton.setClickable(true);
		toggleButton.setOnClickListener(this);

		View dividerView = new View(context);
		ViewUtils.assignId(dividerView);
		dividerView.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));

		RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		dividerLayout.setMargins(0, margin, 0, 0);
		// Placing the divider below the close button makes the close button's height set the
		// height of the top bar.
		dividerLayout.addRule(RelativeLayout.BELOW, closeButton.getId());
		dividerView.setLayoutParams(dividerLayout);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The white content area fills everything under the divider. It holds the spinner and the
		// list, which share the same space and are shown one at a time.
		layoutLayout.addRule(RelativeLayout.BELOW, dividerView.getId());
		layout.setLayoutParams(layoutLayout);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);

		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
		progressLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressLayout);
		progressBar.setVisibility(View.VISIBLE);

        headerView = createHeaderView();
		headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		headerView.setOnClickListener(null);
		
		listView = new ListView(context);
		ViewUtils.assignId(listView);
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Kept invisible with the spinner showing until the first response or error swaps their
		// visibility.
		listView.setVisibility(View.INVISIBLE);
		// The header is added before any adapter is set, so ranking adapters set later are wrapped
		// in a HeaderViewListAdapter and the header takes position 0.
		listView.addHeaderView(headerView);
		
		RelativeLayout.LayoutParams listLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listLayout);

		listView.setOnItemClickListener(this);
		// The scroll listener calls back onLoadMore on this dialog to fetch further ranking pages.
		listView.setOnScrollListener(new EndlessScrollListener2(this));

		layout.addView(progressBar);
		layout.addView(listView);
	
		mainLayout.addView(closeButton);
		mainLayout.addView(toggleButton);
		mainLayout.addView(dividerView);
		mainLayout.addView(layout);
		
		return mainLayout;
    }

	/**
	 * Builds the empty lists and their adapters after the layout exists, hooks up the back key and
	 * starts the first request.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get list of leaderboard
		playerCursor = "";
		friendCursor = "";

		// The handlers only add to and clear these list objects and never reassign the fields.
		// They call notifyDataSetChanged on the adapter built from each list.
		leaderboards = new ArrayList<ChannelItem>();
		playerList = new ArrayList<RankingEntry>();
		friendList = new ArrayList<RankingEntry>();

		leaderboardAdapter = new AvatarListAdapter(context, leaderboards);
		playerAdapter = new RankingAdapter(context, playerList);
		friendAdapter = new RankingAdapter(context, friendList);

		getDialog().setOnKeyListener(this);

		ViewUtils.setImage(avatarImage, daoManager, "head_leaderboard.png");

		// Stays disabled until a ranking response or error re-enables it, so the button can't
		// switch rankings while the boards are still loading.
		toggleButton.setEnabled(false);

		// The reply goes to leaderboardsListener or leaderboardsErrorListener, with TAG passed as
		// the request tag.
		clanManager.getLeaderboards(TAG, leaderboardsListener, leaderboardsErrorListener);
		
		clanManager.trackScreenView("leaderboard");
	}

    /**
     * Dismissal by either the close button or the back key ends here and posts an event asking for
     * the hosting activity to finish.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

	/**
	 * The close button always dismisses. The toggle acts only while a ranking with its header is
	 * showing.
	 */
	@Override
	public void onClick(final View v) {
		if (v == closeButton) {
			dismiss();
		} else if (v == toggleButton && listView.getAdapter() != leaderboardAdapter) {
			// The button's label names the list it switches to, not the one shown. It reads
			// "friends" while the overall ranking is up and "overall" while friends are up. Over
			// the board list, which has no header, it switches nothing.
			if (toggleButton.getText().equals(daoManager.getStringByKey("friends", userId))) {
				toggleButton.setText(daoManager.getStringByKey("overall", userId));
				// Disabled until the new ranking's response or error arrives, so a second quick
				// tap can't start another request on top of the first.
				toggleButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				// Removes any earlier message view from the list's parent, so it doesn't stay over
				// the new ranking.
				if (listView.getEmptyView() != null) {
					ViewGroup viewgroup = (ViewGroup) listView.getParent();
					viewgroup.removeView(listView.getEmptyView());
				}
				// Clears the cursor and the old entries so the response fills a fresh list instead
				// of appending to the previous one.
				friendCursor = "";
				friendList.clear();
	            listView.setAdapter(friendAdapter);
				// Every ranking request here, in onItemClick and in onLoadMore sends the same
				// fixed "month" and "desc" arguments.
				clanManager.getLeaderboardFriends(TAG, leaderboardId, "month", "desc", friendCursor, friendsListener, friendsErrorListener);
				clanManager.trackTordeRioEvent("board_friend");
			} else if (toggleButton.getText().equals(daoManager.getStringByKey("overall", userId))) {
				toggleButton.setText(daoManager.getStringByKey("friends", userId));
				toggleButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				if (listView.getEmptyView() != null) {
					ViewGroup viewgroup = (ViewGroup) listView.getParent();
					viewgroup.removeView(listView.getEmptyView());
				}
				playerCursor = "";
				playerList.clear();
	            listView.setAdapter(playerAdapter);
				clanManager.getLeaderboardPlayers(TAG, leaderboardId, "month", "desc", playerCursor, playersListener, playersErrorListener);
				clanManager.trackTordeRioEvent("board_player");
			}
		}
	}

    /**
     * On the board list, the tapped position indexes leaderboards directly because that list has
     * no header. On a ranking, the tap opens that player's profile.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (listView.getAdapter() == leaderboardAdapter) {
			listView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			leaderboardId = leaderboards.get(position).getLeaderboardId();
			// The point type is saved in user preferences, and the header's points text reads it
			// back through POINT_FORMAT.
			userPrefs.setPointType(leaderboards.get(position).getPointType());

			// Clearing the adapter first allows the header to be added back, so setting
			// playerAdapter afterwards wraps the list with the header again.
			listView.setAdapter(null);
			listView.addHeaderView(headerView);
			// A board chosen after back starts from its own first page, its overall ranking shown.
			toggleButton.setText(daoManager.getStringByKey("friends", userId));
			playerCursor = "";
			playerList.clear();
            listView.setAdapter(playerAdapter);
			clanManager.getLeaderboardPlayers(TAG, leaderboardId, "month", "desc", playerCursor, playersListener, playersErrorListener);
		} else {
			
			// If the companion app package is installed, its profile screen is opened. Otherwise
			// the install page opens.
			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				// The adapter view maps the position through the header wrapper, so ranking
				// entries are found past the header row.
				RankingEntry rankingEntry = (RankingEntry) parent.getItemAtPosition(position);
				try {
					
					String schemeUrl;
					
					// A non-empty alias id selects the alias link. Otherwise the link uses the
					// entry's user id. Both links carry aliasNum as displayName, the access token
					// and the current user's id, each passed through Uri.encode so that, for
					// example, a space becomes %20.
					if (!TextUtils.isEmpty(rankingEntry.getAliasId()))
						schemeUrl = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", Uri.encode(rankingEntry.getAliasId()),
										Uri.encode(rankingEntry.getAliasNum()), Uri.encode(AppUtils.getAccessToken(context)), Uri.encode(userPrefs.getUserId()));
					else
						schemeUrl = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", Uri.encode(rankingEntry.getUserId()),
										Uri.encode(rankingEntry.getAliasNum()), Uri.encode(AppUtils.getAccessToken(context)), Uri.encode(userPrefs.getUserId()));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(schemeUrl));
					// Limiting the intent to that package means only the companion app can receive
					// the link.
					intent.setPackage("com.ralbetec.torderio");
					startActivity(intent);
		
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				AppUtils.openInstallPage(context);
			}
		}
	}

	/**
	 * Builds one ChannelItem per board, with empty-string defaults for missing fields, then
	 * branches on how many boards arrived. Zero shows a message, one goes straight to its player
	 * ranking, and more than one shows the board list.
	 */
	private Response.Listener<JSONObject> leaderboardsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.info(context, "Get list board request success!");
			Logger.debug(response.toString());

			boolean status = JsonParser.getBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.getInt(response, KEY_ERROR_CODE);

			if (status && errorCode == 0) {
				JSONObject dataObject = JsonParser.getJsonObject(response, KEY_DATA);
				JSONArray leaderboardArray = JsonParser.getJsonArray(dataObject, "leaderboards");
				int length = leaderboardArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject leaderboardObj = JsonParser.getJsonObjectAt(leaderboardArray, i);
					ChannelItem item = new ChannelItem();
					item.setLeaderboardId(JsonParser.getStringOr(leaderboardObj, "leaderboardId", ""));
					item.setName(JsonParser.getStringOr(leaderboardObj, "name", ""));
					item.setImage(JsonParser.getStringOr(leaderboardObj, "image", ""));
					item.setPointType(JsonParser.getStringOr(leaderboardObj, "pointType", ""));
					item.setPointUnit(JsonParser.getStringOr(leaderboardObj, "pointUnit", ""));
					item.setSubmitType(JsonParser.getStringOr(leaderboardObj, "submitType", ""));
					item.setTotalPlayer(JsonParser.getInt(leaderboardObj, "totalPlayer"));
					leaderboards.add(item);
				}
				// With no boards, no adapter is ever set, so the message view stays visible over
				// the list.
				if (leaderboards.isEmpty()) { // empty

					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					showEmptyMessage(daoManager.getStringByKey("no_leaderboard_avaialble", userId));

				} else if (leaderboards.size() == 1) { // get leaderboard
														// players
					leaderboardId = leaderboards.get(0).getLeaderboardId();
					userPrefs.setPointType(leaderboards.get(0).getPointType());
	                // With a single board, the spinner stays up here and playersListener hides it.
	                // The header added in createContentView is kept.
	                listView.setAdapter(playerAdapter);
					clanManager.getLeaderboardPlayers(TAG, leaderboardId, "month", "desc", playerCursor, playersListener, playersErrorListener);
				} else { // get list of leaderboard
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					// The header is removed before the adapter is set, so the board list is not
					// wrapped and getAdapter() equals leaderboardAdapter, which is the check every
					// handler relies on.
					listView.removeHeaderView(headerView);
					leaderboardAdapter.notifyDataSetChanged();
		            listView.setAdapter(leaderboardAdapter);
				}
			} else {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				showEmptyMessage(daoManager.getStringByKey("request_error", userId));
			}
		}
	};

	/**
	 * Leaves the toggle disabled, because no ranking has loaded for it to switch.
	 */
	private Response.ErrorListener leaderboardsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info(context, "Get list board request error!");
			error.printStackTrace();
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", userId));
		}
	};

	/**
	 * Handles the first page and each later page alike. It re-enables the toggle, hides the
	 * spinner, refills the header and appends the page's entries.
	 */
	private Response.Listener<JSONObject> playersListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
			Logger.info(context, "Get board of players success");
            Logger.debug(response.toString());

			toggleButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			boolean status = JsonParser.getBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.getInt(response, KEY_ERROR_CODE);

			if (status && errorCode == 0) {

				JSONObject dataObject = JsonParser.getJsonObject(response, KEY_DATA);
                // The count and cursor are saved for onLoadMore to decide whether to fetch the
                // next page and which page to ask for.
                playerCount = JsonParser.getInt(dataObject, "count");
                playerCursor = JsonParser.getStringOr(dataObject, "cursor", "");

				JSONObject meObject = JsonParser.getJsonObject(dataObject, "me");
                // With no own entry, the header shows the saved name and avatar with 0 points and
                // hides the rank and badge.
                if (meObject.equals(null) || meObject.equals("") || meObject.length() == 0) { // no own entry

					rankBadge.setVisibility(View.INVISIBLE);
					rankText.setVisibility(View.INVISIBLE);
                    loadAvatar(userPrefs.getAvatar(), userPrefs.getFullname(), meAvatar);
                    Log.d("1", userPrefs.getAvatar());
					nameText.setText(userPrefs.getFullname());
					pointsText.setText(String.format(POINT_FORMAT, 0, userPrefs.getPointType()));

				} else { // rank <= 3 showbadge rank number

					// Ranks 1 to 3 show a white number over a badge image. rankText and rankBadge
					// share the same size and margin, so the number sits on top of the badge.
					rankText.setVisibility(View.VISIBLE);
					rankText.setTextColor(Color.WHITE);
					int rank = JsonParser.getInt(meObject, "rank");
					if(rank == 1){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top1.png");
						rankText.setText(String.valueOf(rank));
					}else if(rank == 2){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top2.png");
						rankText.setText(String.valueOf(rank));
					}else if(rank == 3){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top3.png");
						rankText.setText(String.valueOf(rank));
					}else{
						// From rank 4 on, there is no badge, and the number turns dark with a
						// trailing dot.
						rankBadge.setVisibility(View.INVISIBLE);
						rankText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
						rankText.setText((String.format(RANK_FORMAT, rank)));
					}
					// Each own-entry field missing from the response falls back to the value saved
					// in user preferences.
					loadAvatar(JsonParser.getStringOr(meObject, "avatar", userPrefs.getAvatar()), JsonParser.getStringOr(meObject, "fullname", userPrefs.getFullname()), meAvatar);
                    Log.d("2", JsonParser.getStringOr(meObject, "avatar", userPrefs.getAvatar()));
					nameText.setText(JsonParser.getStringOr(meObject, "fullname", userPrefs.getFullname()));
					pointsText.setText(String.format(POINT_FORMAT, JsonParser.getInt(meObject, "point"), userPrefs.getPointType()));
				}

				JSONArray playersArray = JsonParser.getJsonArray(dataObject, "players");
				int length = playersArray.length();
				// Entries are appended, so each page adds to the earlier ones. Only a toggle or a
				// board pick clears the list.
				for (int i = 0; i < length; i++) {
					JSONObject playerObject = JsonParser.getJsonObjectAt(playersArray, i);
					RankingEntry entry = new RankingEntry();
					entry.setUserId(JsonParser.getStringOr(playerObject, "userId", ""));
					entry.setAliasId(JsonParser.getStringOr(playerObject, "aliasId", ""));
					entry.setAliasNum(JsonParser.getStringOr(playerObject, "aliasNum", ""));
					entry.setFullname(JsonParser.getStringOr(playerObject, "fullname", ""));
					entry.setAvatar(JsonParser.getStringOr(playerObject, "avatar", ""));
					entry.setPoint(JsonParser.getInt(playerObject, "point"));
					entry.setRank(JsonParser.getInt(playerObject, "rank"));
					playerList.add(entry);
				}

				// Sets the summary line under the header to name the ranking, adding a note when
				// there are no entries.
				if (playerList.isEmpty()) {
					summaryText.setText(daoManager.getStringByKey("overall", userId) + "\n\n               Have no score of player");
				} else {
					summaryText.setText(daoManager.getStringByKey("overall", userId));
					
					playerAdapter.notifyDataSetChanged();
				}

			} else {
				// The toggle is already re-enabled, so the user can switch and retry after this
				// message.
				showEmptyMessage(daoManager.getStringByKey("request_error", userId));
			}
		}
	};

	/**
	 * Re-enables the toggle so the user can switch rankings again after the failure.
	 */
	private Response.ErrorListener playersErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info(context, "Get board of players error");
			error.printStackTrace();
			toggleButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", userId));
		}
	};

	/**
	 * Mirrors playersListener but fills friendList and the friends cursor and count.
	 */
	private Response.Listener<JSONObject> friendsListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
			Logger.info(context, "Get board of friends success");
            Logger.debug(response.toString());

			// As with players, this re-enables the toggle and swaps the spinner for the list
			// before parsing the response.
			toggleButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			boolean status = JsonParser.getBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.getInt(response, KEY_ERROR_CODE);

			if (status && errorCode == 0) {

				JSONObject dataObject = JsonParser.getJsonObject(response, KEY_DATA);
				friendCount = JsonParser.getInt(dataObject, "count");
				friendCursor = JsonParser.getStringOr(dataObject, "cursor", "");

				JSONObject meObject = JsonParser.getJsonObject(dataObject, "me");
                if (meObject.equals(null) || meObject.equals("") || meObject.length() == 0) { // no own entry

					rankBadge.setVisibility(View.INVISIBLE);
					rankText.setVisibility(View.INVISIBLE);
					loadAvatar(userPrefs.getAvatar(), userPrefs.getFullname(), meAvatar);
                    Log.d("3", userPrefs.getAvatar());
					nameText.setText(userPrefs.getFullname());
					pointsText.setText(String.format(POINT_FORMAT, 0, userPrefs.getPointType()));

                } else { // rank <= 3 showbadge rank number

					rankText.setVisibility(View.VISIBLE);
					rankText.setTextColor(Color.WHITE);
					int rank = JsonParser.getInt(meObject, "rank");
					if(rank == 1){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top1.png");
						rankText.setText(String.valueOf(rank));
					}else if(rank == 2){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top2.png");
						rankText.setText(String.valueOf(rank));
					}else if(rank == 3){
						rankBadge.setVisibility(View.VISIBLE);
						ViewUtils.setImage(rankBadge, daoManager, "ic_top3.png");
						rankText.setText(String.valueOf(rank));
					}else{
						rankBadge.setVisibility(View.INVISIBLE);
						rankText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
						rankText.setText((String.format(RANK_FORMAT, rank)));
					}
					loadAvatar(JsonParser.getStringOr(meObject, "avatar", userPrefs.getAvatar()), JsonParser.getStringOr(meObject, "fullname", userPrefs.getFullname()), meAvatar);
                    Log.d("4", JsonParser.getStringOr(meObject, "avatar", userPrefs.getAvatar()));
					nameText.setText(JsonParser.getStringOr(meObject, "fullname", userPrefs.getFullname()));
					pointsText.setText(String.format(POINT_FORMAT, JsonParser.getInt(meObject, "point"), userPrefs.getPointType()));
				}

				// Friend entries use the same "players" array key and fields as the overall
				// ranking.
				JSONArray playersArray = JsonParser.getJsonArray(dataObject, "players");
				int length = playersArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject playerObject = JsonParser.getJsonObjectAt(playersArray, i);
					RankingEntry entry = new RankingEntry();
					entry.setUserId(JsonParser.getStringOr(playerObject, "userId", ""));
					entry.setAliasId(JsonParser.getStringOr(playerObject, "aliasId", ""));
					entry.setAliasNum(JsonParser.getStringOr(playerObject, "aliasNum", ""));
					entry.setFullname(JsonParser.getStringOr(playerObject, "fullname", ""));
					entry.setAvatar(JsonParser.getStringOr(playerObject, "avatar", ""));
					entry.setPoint(JsonParser.getInt(playerObject, "point"));
					entry.setRank(JsonParser.getInt(playerObject, "rank"));
					friendList.add(entry);
				}

				// Sets the summary line under the header to name the friends ranking, adding a
				// note when there are no entries.
				if (friendList.isEmpty()) {
					summaryText.setText(daoManager.getStringByKey("friends", userId) + "\n\n               Have no score of your friends");
				} else {
					summaryText.setText(daoManager.getStringByKey("friends", userId));

					friendAdapter.notifyDataSetChanged();
				}
				
			} else {
				showEmptyMessage(daoManager.getStringByKey("request_error", userId));
			}
		}
	};

	/**
	 * Re-enables the toggle so the user can switch back to the overall ranking after the failure.
	 */
	private Response.ErrorListener friendsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info(context, "Get board of friends error");
			error.printStackTrace();
			toggleButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", userId));
		}
	};

	/**
	 * Decides which list to page by its current adapter. The board list never pages. Ranking
	 * adapters sit inside the header wrapper, so they are unwrapped before comparing.
	 */
	@Override
	public final void onLoadMore() {
		if (listView.getAdapter() == leaderboardAdapter) {
			Logger.debug("lv.getAdapter() == boardAdapter");
		} else if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == playerAdapter) {
			// Only a full last page triggers another request, which sends the stored cursor. Its
			// response appends to the same list.
			if (playerCount == PAGE_SIZE) {
                clanManager.getLeaderboardPlayers(TAG, leaderboardId, "month", "desc", playerCursor, playersListener, playersErrorListener);
			}
		} else if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == friendAdapter) {
			if (friendCount == PAGE_SIZE) {
                clanManager.getLeaderboardFriends(TAG, leaderboardId, "month", "desc", friendCursor, friendsListener, friendsErrorListener);
			}
		}
	}

	/**
	 * Handles only the back key's release and consumes it by returning true. The key press itself
	 * returns false and is passed on.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
			if (listView.getAdapter() == leaderboardAdapter) {
				dismiss();
			} else {
				// With a single board there is no board list to return to, so back closes the
				// dialog instead.
				if (leaderboards.size() == 1) {
					dismiss();
				} else {
					// The header is removed before the adapter is set, so the board list is
					// unwrapped and matches leaderboardAdapter again.
					listView.removeHeaderView(headerView);
					listView.setAdapter(leaderboardAdapter);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates a centered message, swaps it in for any earlier message in the list's parent and
	 * registers it as the list's empty view. AdapterView shows it only while the adapter is null
	 * or reports empty, and a header row doesn't count as an item.
	 */
	private void showEmptyMessage(String resource) {
		TextView emptyView = new TextView(context);
		emptyView.setText(resource);
		emptyView.setTextColor(Color.parseColor("#8e8e93"));
		emptyView.setGravity(Gravity.CENTER);

		if (listView.getEmptyView() != null) {
			ViewGroup viewgroup = (ViewGroup) listView.getParent();
			viewgroup.removeView(listView.getEmptyView());
		}

		// Adds the message to the same parent as the list, filling it, so it takes the list's
		// place when shown.
		ViewGroup viewgroup = (ViewGroup) listView.getParent();
		viewgroup.addView(emptyView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);

	}

    /**
     * Builds the same 1 dp bordered rounded background that createContentView gives the toggle
     * button.
     */
    private Drawable createTabBackground() {
        int borderWidth = DeviceUtils.dpToPx(context, 1);
        int borderRadius = DeviceUtils.dpToPx(context, 3);

        Drawable dark = new ShapeDrawable(new RoundRectShape(new float[] { borderRadius, borderRadius, borderRadius,
                borderRadius, borderRadius, borderRadius, borderRadius, borderRadius }, null, null));
        ((ShapeDrawable) dark).getPaint().setColor(Color.parseColor("#d8d8d8"));
        ((ShapeDrawable) dark).setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        Drawable light = new ShapeDrawable(new RoundRectShape(new float[] { borderRadius, borderRadius, borderRadius,
                borderRadius, borderRadius, borderRadius, borderRadius, borderRadius }, null, null));
        ((ShapeDrawable) light).getPaint().setColor(Color.WHITE);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] { dark, light });

        return drawable;
    }

    /**
     * Builds the header row: a "me" title, then a row with the rank and badge, the avatar, and the
     * name above the points, then the summary line. It also sets avatarSize, which loadAvatar
     * uses.
     */
    private View createHeaderView() {
		avatarSize = DeviceUtils.dpToPx(context, 64);
		int padding = DeviceUtils.dpToPx(context, 8);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutLayout = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutLayout);

		TextView meTitle = new TextView(context);
		ViewUtils.assignId(meTitle);
		meTitle.setText(daoManager.getStringByKey("me", userId));
		meTitle.setTextSize(14);
		meTitle.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
		meTitle.setPadding(padding, padding, padding, padding);
		meTitle.setGravity(Gravity.CENTER_VERTICAL);
		meTitle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		RelativeLayout meLayout = new RelativeLayout(context);
		meLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		rankBadge = new ImageView(context);
		ViewUtils.assignId(rankBadge);
		
		// The badge is half the avatar size, which is 32 dp, and rankText below uses the same box
		// and margin so the two overlap.
		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams((avatarSize / 2), (avatarSize / 2));
		imageParam.setMargins(padding, 0, 0, 0);
		imageParam.addRule(RelativeLayout.CENTER_VERTICAL);
		rankBadge.setLayoutParams(imageParam);
		
		rankText = new TextView(context);
		ViewUtils.assignId(rankText);
		rankText.setTextSize(13);
		rankText.setTextColor(Color.WHITE);
		rankText.setGravity(Gravity.CENTER);
		
		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams((avatarSize / 2), (avatarSize / 2));
		textParam.setMargins(padding, 0, 0, 0);
		textParam.addRule(RelativeLayout.CENTER_VERTICAL);
		rankText.setLayoutParams(textParam);

		meAvatar = new CircularNetworkImageView(context);
		ViewUtils.assignId(meAvatar);
		meAvatar.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams cirleParam = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
		// The avatar sits right of the badge's box, which is also rankText's box, so it follows
		// both.
		cirleParam.addRule(RelativeLayout.RIGHT_OF, rankBadge.getId());
		meAvatar.setLayoutParams(cirleParam);
		// These are the default and error images until loadAvatar replaces them with a letter tile
		// for users without an avatar url.
		meAvatar.setDefaultImage(ViewUtils.decodeImage(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
		meAvatar.setErrorImage(ViewUtils.decodeImage(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));

		nameText = new TextView(context);
		ViewUtils.assignId(nameText);
		nameText.setGravity(Gravity.BOTTOM);
		nameText.setTextSize(14);
		nameText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
		nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
		
		// Name and points each take half the avatar's height to the right of it. The name is
		// bottom-aligned in the upper half, and the points sit in the lower half.
		RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				avatarSize / 2);
		nameParam.addRule(RelativeLayout.RIGHT_OF, meAvatar.getId());
		nameText.setLayoutParams(nameParam);

		pointsText = new TextView(context);
		ViewUtils.assignId(pointsText);
		pointsText.setTextSize(14);
		pointsText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
		
		RelativeLayout.LayoutParams pointsParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				avatarSize / 2);
		pointsParam.addRule(RelativeLayout.RIGHT_OF, meAvatar.getId());
		pointsParam.addRule(RelativeLayout.BELOW, nameText.getId());
		pointsText.setLayoutParams(pointsParam);

		View meDivider = new View(context);
		meDivider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		
		RelativeLayout.LayoutParams meDividerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		// The divider lines up with the avatar's bottom edge and starts at its right side,
		// underlining the name and points.
		meDividerParam.addRule(RelativeLayout.ALIGN_BOTTOM, meAvatar.getId());
		meDividerParam.addRule(RelativeLayout.RIGHT_OF, meAvatar.getId());
		meDivider.setLayoutParams(meDividerParam);

		summaryText = new TextView(context);
		summaryText.setTextSize(14);
		summaryText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
		summaryText.setGravity(Gravity.CENTER_VERTICAL);
		summaryText.setPadding(padding, padding, padding, padding);
		summaryText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		meLayout.addView(rankBadge);
		meLayout.addView(rankText);
		meLayout.addView(meAvatar);
		meLayout.addView(nameText);
		meLayout.addView(pointsText);
		meLayout.addView(meDivider);

		layout.addView(meTitle);
		layout.addView(meLayout);
		layout.addView(summaryText);

        return layout;
    }

	/**
	 * When the url is null or empty, builds a round tile of the name's first letter, uppercased,
	 * with "A" used for an empty name, so "zed" gives "Z". The tile is colored from the palette by
	 * that letter and set as both the default and error image. The url is then passed to the image
	 * loader in every case.
	 */
	private void loadAvatar(String avatarUrl, String name, CircularNetworkImageView imageView) {
		if (avatarUrl == null || TextUtils.isEmpty(avatarUrl)) {
			// no avatar: show the first letter of the name on a colored circle
			String firstChar = "A";
			if (name != null && !TextUtils.isEmpty(name)) {
				firstChar = name.substring(0, 1).toUpperCase();
			}
			TextDrawableBuilder drawable = TextDrawableBuilder.builder().beginConfig()
					.width(avatarSize).height(avatarSize).endConfig().buildRound(firstChar,
					colorGenerator.colorFor(firstChar));
			imageView.setDefaultImage(AppUtils.drawableToBitmap(drawable));
			imageView.setErrorImage(AppUtils.drawableToBitmap(drawable));
		}
		imageView.setImageUrl(avatarUrl, RequestManager.getImageLoader());
    }

}
