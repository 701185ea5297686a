package com.torderio.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.torderio.android.core.SdkNavButton;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.floatingactionbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The sample game started with a player's account on the stand-in server, as a user has it once
 * the SDK's floating button shows, and other players of the same game who reach the server
 * directly.
 */
public final class LoggedInGame {

    /**
     * Indexes into the SdkNavButton list that open collects, in window-root order.
     */
    public static final int HOME = 0;
    public static final int LEADERBOARD = 2;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Backends backends;
    public final ActivityController<SampleActivity> game;
    /** The paths and queries of the SDK's answered API requests, oldest first. */
    public final List<String> answered = new ArrayList<String>();

    public LoggedInGame(Backends backends, String username) throws Exception {
        this.backends = backends;
        Intent intent = new Intent(app, SampleActivity.class)
                .putExtra(SampleActivity.EXTRA_ACCOUNT, backends.gameAccount(username));
        // setup runs create, start, resume and visible, so the SDK can add its button while the
        // wait below runs.
        game = Robolectric.buildActivity(SampleActivity.class, intent).setup();
        // The listener is added only after the button shows, so requests that finished before that
        // point are not recorded.
        Backends.waitUntil(() -> floatingButton() != null);
        RequestManager.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                Uri uri = Uri.parse(request.getUrl());
                // A request to /track?access_token=x is stored as "/track?access_token=x". A
                // request with no query ends in "?null", because getQuery returns null.
                answered.add(uri.getPath() + "?" + uri.getQuery());
            }
        });
    }

    /**
     * Ends the game, which ends the SDK. The SDK unregisters its receiver from the game it has
     * now, which refuses when the game of an earlier test, never ended, registered it; the
     * floating button is gone by then, as the next start needs.
     */
    public void finish() {
        try {
            game.pause().stop().destroy();
        } catch (IllegalArgumentException receiverOfAnEarlierGame) {
        }
    }

    /** Taps the floating button, then the menu item, and shows the SDK screen that the tap starts. */
    public ActivityController<TordeRioActivity> open(int item) {
        floatingButton().performClick();
        List<SdkNavButton> items = new ArrayList<SdkNavButton>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Takes the first SdkNavButton under each window root, in getViewRootNames order. The
        // chosen item is then clicked through its first child rather than through itself.
        for (String name : windows.getViewRootNames()) {
            SdkNavButton button = find(windows.getRootView(name), SdkNavButton.class);
            if (button != null) {
                items.add(button);
            }
        }
        ((ViewGroup) items.get(item)).getChildAt(0).performClick();
        // The tap only records an intent with the shadow application. Building the activity from
        // that intent is what starts the screen.
        Intent screen = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(TordeRioActivity.class, screen).setup();
    }

    /** Runs the main looper until the SDK's request of that path has been answered. */
    public void waitForAnswer(String path) throws Exception {
        waitForAnswer(path, "");
    }

    /** Runs the main looper until the SDK's request of that path and query end has been answered. */
    public void waitForAnswer(final String path, final String queryEnd) throws Exception {
        Backends.waitUntil(() -> {
            for (String request : answered) {
                // A request matches when it starts with the path followed by ? and ends with
                // queryEnd, so "/track" never matches "/tracking?...". The empty queryEnd used by
                // the one-argument form matches any query.
                if (request.startsWith(path + "?") && request.endsWith(queryEnd)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Makes the companion app installed. */
    public void installCompanion() {
        PackageInfo companion = new PackageInfo();
        // The package is installed only in the shadow package manager, which is enough for the app
        // to see it as present.
        companion.packageName = "com.ralbetec.torderio";
        shadowOf(app.getPackageManager()).installPackage(companion);
    }

    /** Another player of the game: {userId, access token}. */
    public String[] player(String username) throws Exception {
        String token = backends.server.createAccount(username, "secret", username + "@sample.game", "Player " + username);
        // Logs in by posting the new account's token with an empty access_token query, then reads
        // userId and access_token from data.torderio.
        JSONObject login = post("/torderio/access_token", "", "token=" + token).getJSONObject("data").getJSONObject("torderio");
        String[] player = { login.getString("userId"), login.getString("access_token") };
        // Posts to /track with the new token and a fixed deviceId before the player is returned.
        post("/track", player[1], "deviceId=sample-game");
        return player;
    }

    /** A score that a player submits, at a time in milliseconds. */
    public void submit(String[] player, String boardId, float score, long time) throws Exception {
        // A score of 12.5 at time 1000 sends score=12.5&time=1000. The float is written by string
        // concatenation, so 100 becomes 100.0.
        post("/leaderboards/" + boardId + "/scores", player[1], "score=" + score + "&time=" + time);
    }

    private JSONObject post(String path, String accessToken, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. A non-2xx reply makes getInputStream
        // throw, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                ApiClient.getBaseUrl() + path + "?access_token=" + accessToken).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    public static String latestToast() {
        // Reads the text from the toast's TextView view when it has one, as ColoredToast builds
        // it, and otherwise uses ShadowToast's text for a standard toast.
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** The first view under root of that type, or null. */
    public static <T> T find(View root, Class<T> type) {
        // Searches depth-first: root itself is checked before its children, and the children are
        // checked in index order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T view = find(((ViewGroup) root).getChildAt(i), type);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The first shown view under root with that text, or null. */
    public static TextView withText(View root, String text) {
        // Only visible views count, since isShown also requires every ancestor to be visible.
        // contentEquals compares the text exactly, with no trimming or case folding.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView view = withText(((ViewGroup) root).getChildAt(i), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private View floatingButton() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // Returns the first window whose root view is itself the FloatingActionButton. A
            // button nested inside another root is not found.
            if (windows.getRootView(name) instanceof FloatingActionButton) {
                return windows.getRootView(name);
            }
        }
        return null;
    }
}
