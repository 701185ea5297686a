/*
 * Drives the SDK calls that only the host makes, through the sample host's button methods, which
 * are called with a null view. setUp starts local backends and the sample with a game account and
 * waits for the floating button; tearDown destroys both. Results are checked on the test server's
 * records, in stored files and settings, or in the text the sample writes into its output view.
 * Several tests log out first, so the server then refuses the old token.
 */
package com.torderio.android.core;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.LoggedInGame;
import com.torderio.android.SampleActivity;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The calls that only the host makes, from the sample host's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SdkHostCallsTest {

    private Backends backends;
    private ActivityController<SampleActivity> sample;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        sample = SdkStartTest.startSample(backends.gameAccount("eve"));
    }

    @After
    public void tearDown() {
        SdkStartTest.stopSample(sample);
        backends.stop();
    }

    /** What the sample shows once a callback has answered. */
    private String output() throws Exception {
        // The output view is found by its "output" tag in the sample's window.
        final TextView output = (TextView) sample.get().getWindow().getDecorView().findViewWithTag("output");
        // Waits until a callback has written non-empty text.
        Backends.waitUntil(() -> output.getText().length() > 0);
        return output.getText().toString();
    }

    @Test
    public void theSubmittedScoreReachesTheServer() throws Exception {
        sample.get().submitScore(null);
        // Waits until board "main" holds exactly one score; the stored value comes back as a
        // Float.
        Backends.waitUntil(() -> backends.server.getScores("main").size() == 1);
        Map<String, Object> score = backends.server.getScores("main").get(0);
        assertEquals(100f, (Float) score.get("score"), 0f);
        assertEquals(AppSettings.getInstance().init(app).getUserId(), score.get("userId"));
    }

    @Test
    public void logoutClearsTheStoredFilesAndSettingsAndHidesTheButton() throws Exception {
        final TordeRioSDK sdk = TordeRioSDK.getInstance();
        // Kept before logout, because logout sets the SDK's floatingButton to null.
        SdkFloatingButton button = sdk.floatingButton;
        sample.get().logout(null);
        Backends.waitUntil(() -> sdk.floatingButton == null);
        // After logout the session and track files read back as empty strings.
        assertEquals("", AppUtils.readEncryptedFile(app.getPackageName(), "session.tordeRio"));
        assertEquals("", AppUtils.readEncryptedFile(app.getPackageName(), "track.tordeRio"));
        AppSettings settings = AppSettings.getInstance().init(app);
        assertEquals("", settings.getAccessToken());
        assertFalse(settings.isLoggedIn());
        assertFalse(button.fab.isShown());
    }

    @Test
    public void theButtonCallsAndASecondLogoutWorkAfterLogout() throws Exception {
        final TordeRioSDK sdk = TordeRioSDK.getInstance();
        sample.get().logout(null);
        Backends.waitUntil(() -> sdk.floatingButton == null);
        // With no button left, these setters must not throw.
        sdk.setTordeRioButtonDraggable(false);
        sdk.setTordeRioButtonPosition(50, 60);
        // The second logout sends the old token, which the server now refuses, and the refusal
        // shows as a toast.
        sample.get().logout(null);
        Backends.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error: Invalid access token", LoggedInGame.latestToast());
    }

    @Test
    public void theUserInfoCallbackGetsTheServersJson() throws Exception {
        sample.get().getUserInfo(null);
        JSONObject profile = new JSONObject(output()).getJSONObject("data");
        assertEquals("Player eve", profile.getString("fullname"));
    }

    @Test
    public void theFriendListCallbackGetsTheServersJson() throws Exception {
        backends.server.createAccount("fay", "secret", "fay@sample.game", "Player fay");
        // A follow from the test account makes the friend list hold exactly that one player.
        backends.server.follow("eve", "fay");
        sample.get().getFriendList(null);
        JSONObject friends = new JSONObject(output()).getJSONObject("data");
        assertEquals("Player fay", friends.getJSONArray("players").getJSONObject(0).getString("fullname"));
    }

    @Test
    public void theCallbacksGetTheServersErrorTextWhenItRefuses() throws Exception {
        // After logout the stored token is invalid, so the callback gets the server's bare error
        // text rather than JSON.
        sample.get().logout(null);
        Backends.waitUntil(() -> TordeRioSDK.getInstance().floatingButton == null);
        sample.get().getFriendList(null);
        assertEquals("Invalid access token", output());
    }
}
