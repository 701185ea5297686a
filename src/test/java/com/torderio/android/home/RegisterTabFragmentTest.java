/*
 * Robolectric tests drive the registration page of the log-in tabs as a player would: fields are
 * found by their hint and filled, buttons are tapped by their text, and the toast, the saved
 * session and the screen's finishing are checked. Each test starts the backends, builds a host
 * whose game has no account, opens the log-in screen through the host's login call and takes page
 * 1 of the tabs.
 */
package com.torderio.android.home;

import static org.junit.Assert.*;

import android.view.View;

import com.torderio.android.Backends;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registration tab of LOGIN_WITHOUT_TORDERIO. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTabFragmentTest {

    private Backends backends;
    private Screens screens;
    private TordeRioActivity screen;
    private View register;

    @Before
    public void setUp() throws Exception {
        // The backends start first because building the host waits on the SDK's start, which has
        // to reach them.
        backends = Backends.start();
        screens = new Screens(Screens.NO_ACCOUNT);
        // The host only asks for the screen; open builds the started TordeRioActivity itself and
        // runs the main looper, so the tabs exist before page is called.
        screen = screens.open(sample -> sample.login(null));
        register = Screens.page(screen, 1);
    }

    @After
    public void tearDown() {
        // This is the reverse of setUp's order, so the host tears the SDK down while the backends
        // still answer.
        screens.close();
        backends.stop();
    }

    @Test
    public void registersAnAccountAndLogsIn() throws Exception {
        Screens.type(register, "Username", "eve");
        Screens.type(register, "Password", "pw");
        Screens.type(register, "E-mail", "eve@sample.game");
        Screens.type(register, "Full name", "Eve Park");
        Screens.tap(register, "Sign up");
        screens.assertLoggedIn(screen, "Eve Park", true);
    }

    @Test
    public void checksTheFieldsInOrderAndShowsTheServersRefusal() throws Exception {
        backends.server.createAccount("ann", "secret", "ann@sample.game", "Ann Lee");
        String[][] fields = { { "Username", "ann", "Please enter your username." },
                { "Password", "pw", "Please enter your password." },
                { "E-mail", "eve@sample.game", "Please enter your e-mail." },
                { "Full name", "Eve Park", "Please enter your full name." } };
        // Each pass taps Sign up while the current field is still empty, expects that field's
        // prompt, then fills it, so the prompts must appear in table order and the first empty
        // field decides the message.
        for (String[] field : fields) {
            Screens.tap(register, "Sign up");
            assertEquals(field[2], Screens.toast());
            Screens.type(register, field[0], field[1]);
        }
        Screens.tap(register, "Sign up");
        // With all four fields filled, the request reaches the server, which refuses the username
        // created above; the answer comes asynchronously, so the test waits for the toast instead
        // of reading it at once.
        Backends.waitUntil(() -> "The username ann is taken".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void cancelClosesTheScreen() {
        Screens.tap(register, "Cancel");
        // Cancel only finishes the screen; no session or toast is checked.
        assertTrue(screen.isFinishing());
    }
}
