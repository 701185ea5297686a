/*
 * Shows the home menu as a dialog: a header with close and settings buttons, the player's name and
 * a level/VIP line, a divider and a three-column grid of menu items. When the activity is created,
 * the header is filled from the encrypted user file or, when that yields nothing, from a profile
 * request; game info is always requested, and a successful reply sets gameInfo and may store the
 * support chat user id. Taps on the avatar and on grid items first track an event. They then open
 * a deep link in the companion package, the website, the support conversation, the settings
 * dialog, an invite request dialog through the session classes, or a confirmed logout. A
 * successful logout clears prefs and cached files and posts the same finish event that dismissing
 * this dialog posts.
 */
package com.torderio.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.facebook.Settings;
import com.ralbetec.facebook.widget.WebDialog;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RequestManager;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.model.GameInfo;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapters.MenuAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends TordeRioBaseDialog implements
	View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled with the level and VIP level as ints; level 12 with VIP 3 gives "Level: 12 - Vip: 3".
     */
    private static final String levelVipFormat = "Level: %1$d - Vip: %2$d";
    /**
     * These colors go through Color.parseColor each time they are used, so a value that is not a
     * valid color string throws IllegalArgumentException while the view is being built.
     */
    private static final String backgroundColor = "#f4f4f6";
    private static final String titleColor = "#292f33";
    private static final String subtitleColor = "#8e8e93";
    private static final String dividerColor = "#e8eaf1";
    
    /**
     * Passed as the first argument to each clanManager request made here.
     */
    private static final String logTag = HomeFragment.class.getSimpleName();
    
    /**
     * Stays null until showUserInfo accepts a profile, and while it is null the avatar, profile
     * and game-detail actions show the "msg_cant_get_data" toast.
     */
    private ChatPlayer userInfo;
    /**
     * Set only by a successful game-info reply; create clan, game detail and the invite dialog all
     * check it first.
     */
    private GameInfo gameInfo;
    
    private ImageView closeButton;
    private ImageView settingsButton;
    private TextView nameView;
    private TextView levelView;
    private GridView gridView;
    
    /**
     * Created only in the logout confirm handler, and both logout listeners dismiss it, so those
     * listeners depend on that handler having run first.
     */
    private LoadingDialog loadingDialog;
    
    public static HomeFragment newInstance() {
	return new HomeFragment();
    }

    @Override
    protected final View createContentView() {
	// Buttons are 48x36 dp and the margin is 8 dp, all converted to pixels for the current screen
	// density.
	int buttonWidth = DeviceUtils.dpToPx(context, 48);
	int buttonHeight = DeviceUtils.dpToPx(context, 36);
	int margin = DeviceUtils.dpToPx(context, 8);
	
	RelativeLayout relativeLayout = new RelativeLayout(context);
	relativeLayout.setBackgroundColor(Color.parseColor(backgroundColor));
	relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
	closeButton = new ImageView(context);
	ViewUtils.styleView(closeButton);
	ViewUtils.loadIcon(closeButton, daoManager, "btn_menu_close.png");
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
	// The close button keeps the default top-left position, inset by the margin on its top and
	// left.
	lp.setMargins(margin, margin, 0, 0);
	closeButton.setLayoutParams(lp);
	closeButton.setClickable(true);
	closeButton.setOnClickListener(this);
	
	settingsButton = new ImageView(context);
	ViewUtils.styleView(settingsButton);
	ViewUtils.loadIcon(settingsButton, daoManager, "btn_settings.png");
	lp = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
	lp.setMargins(0, margin, margin, 0);
	// The settings button sits in the top-right corner, inset by the margin on its top and right.
	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	settingsButton.setLayoutParams(lp);
	settingsButton.setClickable(true);
	settingsButton.setOnClickListener(this);
	
	nameView = new TextView(context);
	ViewUtils.styleView(nameView);
	nameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	nameView.setTextColor(Color.parseColor(titleColor));
	nameView.setTextSize(16);
	nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	// Each BELOW rule anchors to the id of the view added before it, which stacks the name, level,
	// divider and grid in that order under the close button.
	lp.addRule(RelativeLayout.BELOW, closeButton.getId());
	nameView.setLayoutParams(lp);
	
	levelView = new TextView(context);
	ViewUtils.styleView(levelView);
	levelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	levelView.setTextColor(Color.parseColor(subtitleColor));
	levelView.setTextSize(14);
	levelView.setTypeface(levelView.getTypeface(), Typeface.NORMAL);
	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	lp.addRule(RelativeLayout.BELOW, nameView.getId());
	levelView.setLayoutParams(lp);
	
	View divider = new View(context);
	ViewUtils.styleView(divider);
	divider.setBackgroundColor(Color.parseColor(dividerColor));
	// The divider is 1 dp tall and has an 8 dp gap above it.
	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
	lp.setMargins(0, margin, 0, 0);
	lp.addRule(RelativeLayout.BELOW, levelView.getId());
	divider.setLayoutParams(lp);
	
	gridView = new GridView(context);
	ViewUtils.styleView(gridView);
	gridView.setVerticalScrollBarEnabled(false);
	// Three columns stretch to fill the width, with 1 dp gaps between cells, and the transparent
	// selector means a tapped cell gets no highlight.
	gridView.setNumColumns(3);
	gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	gridView.setHorizontalSpacing(DeviceUtils.dpToPx(context, 1));
	gridView.setVerticalSpacing(DeviceUtils.dpToPx(context, 1));
	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
	lp.addRule(RelativeLayout.BELOW, divider.getId());
	gridView.setLayoutParams(lp);
	gridView.setAdapter(new MenuAdapter(context));
	// onItemClick handles positions 0 to 5; any other position falls through the switch and does
	// nothing.
	gridView.setOnItemClickListener(this);
	
	relativeLayout.addView(closeButton);
	relativeLayout.addView(settingsButton);
	relativeLayout.addView(nameView);
	relativeLayout.addView(levelView);
	relativeLayout.addView(divider);
	relativeLayout.addView(gridView);
	
	return relativeLayout;
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// avatarImage belongs to the base class; clicks on it go to onClick and open the same profile
	// link as grid item 3.
	avatarImage.setClickable(true);
	avatarImage.setOnClickListener(this);
	
	// Any exception while reading leaves the string empty, so a missing or unreadable cache falls
	// back to a network profile request.
	String responseString = "";
	try {
	    responseString = AppUtils.readEncryptedFile(
		    context.getPackageName(), "user.tordeRio");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (TextUtils.isEmpty(responseString)) {
	    clanManager.getUserProfile(logTag, userInfoListener, userInfoErrorListener);
	} else {
	    JSONObject response = JsonParser.parseObject(responseString);
	    showUserInfo(response);
	}
	// Game info is requested on every creation, whether or not the profile came from the cache.
	clanManager.getGame(logTag, gameInfoListener, gameInfoErrorListener);
	clanManager.trackScreenView("home");
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Forwards the result to the active session so that a login started by the invite item can
	// complete and reach inviteListener.
	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
	super.onDismiss(dialog);
	// Both closing the dialog and a successful logout post this event.
	EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    /**
     * Acts only when session.isOpened() is true; the response and exception are not read.
     */
    private final class InviteListener implements Session.StatusCallback {

	@Override
	public final void call(Session session, SessionState response, Exception exception) {
	    if (session.isOpened()) {
		showInviteDialog(session);
	    }
	}
	
    }
    
    /**
     * Runs the same cache-first profile load as onActivityCreated.
     */
    private void loadUserInfo() {
	String responseString = "";
	try {
	    responseString = AppUtils.readEncryptedFile(
		    context.getPackageName(), "user.tordeRio");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (TextUtils.isEmpty(responseString)) {
	    clanManager.getUserProfile(logTag, userInfoListener, userInfoErrorListener);
	} else {
	    JSONObject response = JsonParser.parseObject(responseString);
	    showUserInfo(response);
	}
    }
    
    private void showUserInfo(JSONObject response) {
	// A response is accepted only when status is true and errorCode is 0; otherwise userInfo and
	// the header text stay as they were.
	boolean status = JsonParser.getBoolean(response, "status");
	int errorCode = JsonParser.getInt(response, "errorCode");
	
	if (status && errorCode == 0) {
	    JSONObject dataObject = JsonParser.getJsonObject(response, "data");
	    
	    userInfo = new ChatPlayer();
	    // String fields default to "" when they are absent, so the header and the deep links never
	    // get a missing string field from here.
	    userInfo.setUserId(JsonParser.getStringOr(dataObject, "userId", ""));
	    userInfo.setUseAlias(JsonParser.getStringOr(dataObject, "useAlias", ""));
	    userInfo.setDisplayName(JsonParser.getStringOr(dataObject, "defaultAlias", ""));
	    userInfo.setFullName(JsonParser.getStringOr(dataObject, "fullname", ""));
	    userInfo.setAvatar(JsonParser.getStringOr(dataObject, "avatar", ""));
	    userInfo.setLevel(JsonParser.getInt(dataObject, "level"));
	    userInfo.setVipLevel(JsonParser.getInt(dataObject, "vipLevel"));
	    userInfo.setTotalFollower(JsonParser.getInt(dataObject, "totalFollower"));
	    
	    avatarImage.loadImage(userInfo.getAvatar(), RequestManager.getImageLoader());
	    
	    nameView.setText(userInfo.getDisplayName());
	    // The level line is formatted with levelVipFormat from the two parsed ints.
	    levelView.setText(String.format(levelVipFormat, userInfo.getLevel(), userInfo.getVipLevel()));
	}
    }
    
    private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {

	@Override
	public final void onResponse(JSONObject response) {
	    Logger.info(context, "User info request success");
	    Logger.debug(response.toString());
	    // Network replies use the same parser as the cached file, so both must share the
	    // status/errorCode/data shape.
	    showUserInfo(response);
	}
	
    };
    
    private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {

	@Override
	public final void onErrorResponse(VolleyError error) {
	    Logger.info(context, "User info request error");
	    // On failure the error is only logged: userInfo stays null and the header stays blank.
	    Logger.debug("Request error: " + error.getMessage());
	}
	
    };

    private Response.Listener<JSONObject> gameInfoListener = new Response.Listener<JSONObject>() {

	@Override
	public final void onResponse(JSONObject response) {
	    Logger.info(context, "Game info request success");
	    Logger.debug(response.toString());
	    
	    boolean status = JsonParser.getBoolean(response, "status");
	    int errorCode = JsonParser.getInt(response, "errorCode");
	    
	    // gameInfo is set only on success. The dev userId is stored only when the key is present;
	    // the support chat later reads it.
	    if (status && errorCode == 0) {
		gameInfo = JsonParser.parseGameInfo(response);
		
		JSONObject dataObject = JsonParser.getJsonObject(response, "data");
		JSONObject developerObject = JsonParser.getJsonObject(dataObject, "dev");
		
		if (developerObject.has("userId")) {
		    userPrefs.setChatUserId(JsonParser.getStringOr(developerObject, "userId", ""));
		}
	    }
	}
	
    };
    
    private Response.ErrorListener gameInfoErrorListener = new Response.ErrorListener() {

	@Override
	public final void onErrorResponse(VolleyError error) {
	    Logger.info(context, "Game info request error");
	    // On failure gameInfo stays null, and every action that needs it shows a toast instead.
	    Logger.debug("Request error: " + error.getMessage());
	}
	
    };

    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

	@Override
	public final void onResponse(JSONObject response) {
	    Logger.info(context, "Logout request success");
	    Logger.debug(response.toString());
	    
	    // The loading dialog is dismissed before the status is checked, so it closes on both
	    // success and failure.
	    loadingDialog.dismiss();
	    
	    boolean status = JsonParser.getBoolean(response, "status");
	    int errorCode = JsonParser.getInt(response, "errorCode");
	    // Falls back to "Logout error" when the response has no message, and that text is shown
	    // after "Error: ".
	    String errorMessage = JsonParser.getStringOr(response, "message", "Logout error");
	    
	    if (status && errorCode == 0) {
		clanManager.trackLoginEvent("logout_success");
		ColoredToast toast = new ColoredToast(context,
			daoManager.getStringByKey("logout_success", userId));
		toast.show();
		
		// Clears prefs and cached files, including user.tordeRio, so the next start fetches the
		// profile from the network. File names are matched as written, case included.
		userPrefs.clear();
		String packageName = context.getPackageName();
		AppUtils.deleteFile(packageName, "track.tordeRio");
		AppUtils.deleteFile(packageName, "session.tordeRio");
		AppUtils.deleteFile(packageName, "user.tordeRio");
		AppUtils.deleteFile(packageName, "subs.torderio");
		AppUtils.deleteFile(packageName, "game.tordeRio");
		
		// After cleanup the finish event is posted and a logout broadcast is sent; a message
		// broadcast with type 5 follows only when the companion package is not installed.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		context.sendBroadcast(new Intent("com.torderio.android.logout"));
		if (!AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
		    sendMessageBroadcast(5, null, null, null);
		}
	    } else {
		clanManager.trackLoginEvent("logout_error");
		ColoredToast toast = new ColoredToast(context,
			"Error: " + errorMessage);
		toast.show();
	    }
	}
	
    };
    
    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

	@Override
	public final void onErrorResponse(VolleyError error) {
	    Logger.info(context, "Logout request error");
	    Logger.debug("Request error: " + error.getMessage());
	    // Transport failures take the same path as a failed status, but the toast text is fixed.
	    loadingDialog.dismiss();
	    clanManager.trackLoginEvent("logout_error");
	    ColoredToast toast = new ColoredToast(context, "Logout error!");
	    toast.show();
	}
	
    };

    @Override
    public void onClick(View view) {
	// Views are told apart by identity against the fields set in createContentView.
	if (view == avatarImage) {
	    clanManager.trackTordeRioEvent("my_profile");
	    if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
		if (userInfo == null) {
		    ColoredToast toast = new ColoredToast(context,
			    daoManager.getStringByKey("msg_cant_get_data", userId));
		    toast.show();
		} else {
		    try {
			String uri = "";
			if (userInfo.getAliasId() == null
				|| TextUtils.isEmpty(userInfo.getAliasId())) {
			    uri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
				    userInfo.getUserId(),
				    userInfo.getDisplayName(),
				    AppUtils.getApiKey(context),
				    userInfo.getUserId());
			} else {
			    uri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
				    userInfo.getAliasId(),
				    userInfo.getDisplayName(),
				    AppUtils.getApiKey(context),
				    userInfo.getUserId());
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			intent.setPackage("com.ralbetec.torderio");
			startActivity(intent);
		    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		    }
		}
	    } else {
		// Without the companion package the website opens instead of a deep link.
		AppUtils.openWebsite(context);
	    }
	} else if (view == closeButton) {
	    dismiss();
	} else if (view == settingsButton) {
	    clanManager.trackTordeRioEvent("setting");
	    // Removes any conversation dialog, hides this one and pushes the change onto the back
	    // stack, so pressing Back shows this dialog again.
	    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
	    if (prev != null) ft.remove(prev);
	    ft.addToBackStack("SETTINGS");
	    ft.hide(this);
	    
	    LanguageFragment dialog = LanguageFragment.newInstance();
	    dialog.show(ft, "SETTINGS");
	}
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	switch (position) {
	case 0:
	    // Invite friend
	    clanManager.trackTordeRioEvent("invite_friend");
	    // Three cases by the active session: when null, a new one is created and made active before
	    // opening; when it is opened or closed, openActiveSession is used; otherwise the existing
	    // one is opened. Every path reports to inviteListener.
	    Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
	    Session session = Session.getActiveSession();
	    if (session == null) {
		session = new Session(context);
		Session.setActiveSession(session);
		// OpenRequest(this) ties the login to this fragment, so its result comes back through
		// onActivityResult.
		session.openForRead(new Session.OpenRequest(this).setCallback(inviteListener));
	    } else if (session.isOpened() || session.isClosed()) {
		Session.openActiveSession(getActivity(), inviteListener);
	    } else {
		session.openForRead(new Session.OpenRequest(this).setCallback(inviteListener));
	    }
	    break;
	case 1:
	    // Create clan
	    clanManager.trackTordeRioEvent("create_clan");
	    // Like the other deep links, this branch needs the companion package; without it the
	    // website opens.
	    if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
		// Needs gameInfo. The userId is the player's, from prefs, not from userInfo.
		if (gameInfo == null) {
		    ColoredToast toast = new ColoredToast(context,
			    daoManager.getStringByKey("msg_cant_get_data", userId));
		    toast.show();
		} else {
		    try {
			String uri = String.format("torderio://createclan?gameId=%1$s&accessToken=%2$s&userId=%3$s",
				gameInfo.getGameId(),
				AppUtils.getApiKey(context),
				userPrefs.getUserId());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			intent.setPackage("com.ralbetec.torderio");
			startActivity(intent);
		    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		    }
		}
	    } else {
		AppUtils.openWebsite(context);
	    }
	    break;
	case 2:
	    // Support
	    clanManager.trackTordeRioEvent("chat_support");
	    // The chat user id is stored only by a successful game-info reply whose dev object has a
	    // userId, so until then this shows "msg_no_support".
	    if (TextUtils.isEmpty(userPrefs.getChatUserId())) {
		ColoredToast toast = new ColoredToast(context,
			daoManager.getStringByKey("msg_no_support", userId));
		toast.show();
	    } else {
		Bundle bundle = new Bundle();
		// The conversation target is the stored chat user id, passed under the key "userId".
		bundle.putString("userId", userPrefs.getChatUserId());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
		if (prev != null) ft.remove(prev);
		ft.addToBackStack("CONVERSATION");
		ft.hide(this);
		
		ConversationFragment dialog = ConversationFragment.newInstance(bundle);
		dialog.show(ft, "CONVERSATION");
	    }
	    break;
	case 3:
	    // Profile
	    clanManager.trackTordeRioEvent("my_profile");
	    if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
		if (userInfo == null) {
		    ColoredToast toast = new ColoredToast(context,
			    daoManager.getStringByKey("msg_cant_get_data", userId));
		    toast.show();
		} else {
		    try {
			String uri = "";
			// This is the avatar logic with the branches written in the other order: an alias id
			// selects the alias link, otherwise the user link.
			if (!TextUtils.isEmpty(userInfo.getAliasId())) {
			    uri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
				    userInfo.getAliasId(),
				    userInfo.getDisplayName(),
				    AppUtils.getApiKey(context),
				    userInfo.getUserId());
			} else {
			    uri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
				    userInfo.getUserId(),
				    userInfo.getDisplayName(),
				    AppUtils.getApiKey(context),
				    userInfo.getUserId());
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			intent.setPackage("com.ralbetec.torderio");
			startActivity(intent);
		    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		    }
		}
	    } else {
		AppUtils.openWebsite(context);
	    }
	    break;
	case 4:
	    // Game detail
	    clanManager.trackTordeRioEvent("game_detail");
	    if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
		// Both objects are needed here: the game supplies the id and name, and the user supplies
		// userId.
		if (gameInfo == null || userInfo == null) {
		    ColoredToast toast = new ColoredToast(context,
			    daoManager.getStringByKey("msg_cant_get_data", userId));
		    toast.show();
		} else {
		    try {
			String uri = String.format("torderio://game?gameId=%1$s&gameName=%2$s&accessToken=%3$s&userId=%4$s",
				gameInfo.getGameId(),
				gameInfo.getGameName(),
				AppUtils.getApiKey(context),
				userInfo.getUserId());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			intent.setPackage("com.ralbetec.torderio");
			startActivity(intent);
		    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		    }
		}
	    } else {
		AppUtils.openWebsite(context);
	    }
	    break;
	case 5:
	    // Logout
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
	    builder.setMessage(daoManager.getStringByKey("confirm_logout", userId));
	    // Logout starts only after OK: the loading dialog is created and shown, and then the
	    // request is sent.
	    builder.setPositiveButton(daoManager.getStringByKey("ok", userId), new DialogInterface.OnClickListener() {
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
		    loadingDialog = new LoadingDialog(context,
			    daoManager.getStringByKey("logout", userId));
		    loadingDialog.show();
		    clanManager.logout(logTag, logoutListener, logoutErrorListener);
		    clanManager.trackLoginEvent("logout");
		}
	    });
	    builder.setNegativeButton(daoManager.getStringByKey("cancel", userId), new DialogInterface.OnClickListener() {
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
		    // Cancel only closes the confirmation, so no request or tracking happens.
		    dialog.dismiss();
		}
	    });
	    builder.show();
	    break;
	}
    }
    
    /**
     * Field initializers run while the fragment is constructed, before any click can reach the
     * session callbacks that use this listener.
     */
    private InviteListener inviteListener = new InviteListener();
    
    private void showInviteDialog(Session session) {
	// Does nothing when gameInfo is null, so an invite started before game info arrives opens no
	// dialog.
	if (gameInfo != null) {
	    Bundle params = new Bundle();
	    // The message and a JSON "data" string with gameId and gameName are sent as request
	    // parameters; for game "Run" the message reads "Invited you to play Run".
	    params.putString("message", "Invited you to play " + gameInfo.getGameName());
	    JSONObject js = new JSONObject();
	    try {
		js.put("gameId", gameInfo.getGameId());
		js.put("gameName", gameInfo.getGameName());
		params.putString("data", js.toString());

		WebDialog dialog = new WebDialog.RequestsDialogBuilder(context,
			session, params).setOnCompleteListener(new WebRequestListener(this)).build();
		// The request dialog is made fullscreen before it is shown.
		dialog.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }
    
    /**
     * Sends the message type under "msgtype" and the three arguments under "arg1" to "arg3"; null
     * arguments are stored as null strings.
     */
    private void sendMessageBroadcast(int messageType, String arg1, String arg2, String arg3) {
	Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
	Bundle bundle = new Bundle();
	bundle.putInt("msgtype", messageType);
	bundle.putString("arg1", arg1);
	bundle.putString("arg2", arg2);
	bundle.putString("arg3", arg3);
	intent.putExtras(bundle);
	context.sendBroadcast(intent);
    }
}
