/*
 * Robolectric tests cover the UPDATE_INFO dialog, which the host opens with its player's account.
 * Two tests start the host with a game account that needs a password, fill the dialog's fields
 * across the windows and check the log-in or the server's refusal. A third test starts with a
 * logged-in game account, logs out from the dialog's header and checks the cleared session, the
 * toast and the logout broadcast. Each test builds its own Screens, because the account extras
 * differ from test to test.
 */
package com.torderio.android.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.torderio.android.Backends;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.AppSettings;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** UPDATE_INFO, which the host opens with its player's account. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoDialogTest {

    private Backends backends;
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
    }

    @After
    public void tearDown() {
        // screens stays null when a test fails before building the host, and only a built host has
        // an SDK to tear down.
        if (screens != null) {
            screens.close();
        }
        backends.stop();
    }

    /** A game account that must get a TordeRio password before it logs in. */
    private String accountToComplete() {
        // The token returned by the server goes into the extras, so the SDK starts with an account
        // that the server knows.
        String token = backends.server.createAccount("dan", "from-the-game", "dan@sample.game", "dan");
        return "{\"email\":\"dan@sample.game\",\"require_update_password\":true,\"access_token\":\"" + token
                + "\",\"username\":\"dan\"}";
    }

    @Test
    public void completesTheGameAccountAndLogsIn() throws Exception {
        screens = new Screens(accountToComplete());
        TordeRioActivity screen = screens.open(sample -> sample.updateInfo(null));
        Screens.type(null, "Password", "new-secret");
        Screens.type(null, "Confirm password", "new-secret");
        Screens.type(null, "Full name", "Dan Brown");
        Screens.tap(null, "Update");
        screens.assertLoggedIn(screen, "Dan Brown", true);
    }

    @Test
    public void checksTheFieldsInOrderAndShowsTheServersRefusal() throws Exception {
        backends.server.createAccount("ann", "secret", "ann@sample.game", "Ann Lee");
        screens = new Screens(accountToComplete());
        TordeRioActivity screen = screens.open(sample -> sample.updateInfo(null));
        // Each row types a value and then taps Update, expecting the given toast. The first row
        // empties the prefilled username, the wrong confirmation checks the match before the full
        // name, and the last row only types.
        String[][] fields = { { "Username", "", "Please enter your username." },
                { "Username", "ann", "Please enter your password." },
                { "Password", "new-secret", "Please confirm your password." },
                { "Confirm password", "other", "The passwords do not match." },
                { "Confirm password", "new-secret", "Please enter your full name." },
                { "Full name", "Dan Brown", null } };
        for (String[] field : fields) {
            Screens.type(null, field[0], field[1]);
            if (field[2] != null) {
                Screens.tap(null, "Update");
                assertEquals(field[2], Screens.toast());
            }
        }
        // Every field is now valid, so the request reaches the server, which refuses the username
        // created at the start.
        Screens.tap(null, "Update");
        Backends.waitUntil(() -> "The username ann is taken".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        // After a refusal the dialog stays open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logsOutFromTheHeaderAfterConfirming() throws Exception {
        // These extras give an account that is already logged in, as the assertion below requires.
        screens = new Screens(backends.gameAccount("gus"));
        AppSettings settings = AppSettings.getInstance().init(screens.app);
        assertTrue(settings.isLoggedIn());
        TordeRioActivity screen = screens.open(sample -> sample.updateInfo(null));
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("UPDATE_INFO").getView();
        // The log-out icon is the first clickable image in the dialog's view.
        Screens.images(dialog, new ArrayList<>()).get(0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        // The positive button confirms; only after this does the log-out run.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backends.waitUntil(screen::isFinishing);
        assertFalse(settings.isLoggedIn());
        // The access token is cleared to an empty string.
        assertEquals("", settings.getAccessToken());
        assertEquals("You are logged out.", Screens.toast());
        // Other components learn of the log-out through this broadcast, so it is checked among
        // every intent sent.
        assertTrue(shadowOf(screens.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.torderio.android.logout".equals(intent.getAction())));
    }
}
