/*
 * Checks log-in through the companion app. The options screen's button starts LoginActivity, which
 * asks the companion app for an account with a login intent carrying the game's API key and then
 * reads the returned access token. A token the server knows logs the player in and closes both
 * screens. An unknown token shows the server's message, leaves the player logged out, and also
 * closes both screens.
 */
package com.torderio.android.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torderio.android.Backends;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Log-in through the companion app, from LOGIN_WITH_TORDERIO. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Backends backends;
    private Screens screens;
    private TordeRioActivity screen;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        screens = new Screens(Screens.NO_ACCOUNT);
        // Opens the options screen that has the companion-app button, with no account stored.
        screen = screens.open(sample -> sample.loginWithTordeRio(null));
        Screens.tap(null, "Log in with TordeRio");
        // LoginActivity is built from the intent the options screen started, since Robolectric
        // records started activities instead of launching them.
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        screens.close();
        backends.stop();
    }

    /** The companion app signs its user in and hands back the account's access token. */
    private void companionAnswers(String accessToken) {
        // The request must use the companion's login action, with the game's API key in the data
        // URI.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.ralbetec.torderio.app.login", request.intent.getAction());
        assertEquals("torderio://app?apiKey=sample-game", request.intent.getDataString());
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent("com.torderio.android.sdk.login",
                Uri.parse("torderio://sdk?accessToken=" + accessToken)));
    }

    @Test
    public void logsInWithTheCompanionAppsAccount() throws Exception {
        // createAccount's result is used as the access token that the companion hands back.
        companionAnswers(backends.server.createAccount("cara", "secret", "cara@sample.game", "Cara Diaz"));
        screens.assertLoggedIn(screen, "Cara Diaz", true);
        assertTrue(login.isFinishing());
    }

    @Test
    public void showsTheServersRefusalAndCloses() throws Exception {
        companionAnswers("not-a-token");
        // The refusal arrives asynchronously, so the test waits until both activities are
        // finishing.
        Backends.waitUntil(() -> login.isFinishing() && screen.isFinishing());
        assertEquals("Invalid TordeRio access token", Screens.toast());
        assertFalse(AppSettings.getInstance().isLoggedIn());
        // The loading dialog shown during the request must be dismissed after the refusal.
        assertFalse("the loading dialog", ShadowDialog.getLatestDialog().isShowing());
    }
}
