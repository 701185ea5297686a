/*
 * Checks sign-up from the options screen. The first step asks for username and password, Next
 * moves to the second step with e-mail and full name, and Complete sends the registration. Each
 * empty field is reported by a toast, in field order, before anything is sent. A refusal from the
 * server shows its message and returns to the options, leaving the player logged out and the
 * screen open, while Back and Cancel step back one dialog at a time.
 */
package com.torderio.android.home;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration in two steps from LOGIN_WITH_TORDERIO: LoginDialog, then RegisterFragment. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private Backends backends;
    private Screens screens;
    private TordeRioActivity screen;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        screens = new Screens(Screens.NO_ACCOUNT);
        screen = screens.open(sample -> sample.loginWithTordeRio(null));
        // Sign up opens the first step.
        Screens.tap(null, "Sign up");
    }

    @After
    public void tearDown() {
        screens.close();
        backends.stop();
    }

    @Test
    public void registersInTwoSteps() throws Exception {
        Screens.type(null, "Username", "finn");
        Screens.type(null, "Password", "pw");
        Screens.tap(null, "Next");
        Screens.type(null, "E-mail", "finn@sample.game");
        Screens.type(null, "Full name", "Finn Ortiz");
        Screens.tap(null, "Complete");
        screens.assertLoggedIn(screen, "Finn Ortiz", false);
    }

    @Test
    public void checksEachStepAndReturnsToTheOptionsWhenRefused() throws Exception {
        // An existing ann account makes the later registration with that username refused.
        backends.server.createAccount("ann", "secret", "ann@sample.game", "Ann Lee");
        Screens.tap(null, "Next");
        assertEquals("Please enter your username.", Screens.toast());
        Screens.type(null, "Username", "ann");
        Screens.tap(null, "Next");
        assertEquals("Please enter your password.", Screens.toast());
        Screens.type(null, "Password", "pw");
        Screens.tap(null, "Next");
        // Complete with both second-step fields empty asks for the e-mail first.
        Screens.tap(null, "Complete");
        assertEquals("Please enter your e-mail.", Screens.toast());
        Screens.type(null, "E-mail", "ann2@sample.game");
        Screens.tap(null, "Complete");
        assertEquals("Please enter your full name.", Screens.toast());
        Screens.type(null, "Full name", "Ann Two");
        Screens.tap(null, "Complete");
        // The server's refusal arrives asynchronously, so the test waits for its toast.
        Backends.waitUntil(() -> "The username ann is taken".equals(Screens.toast()));
        // The refusal brings back the options, found by their Log in with TordeRio button.
        assertNotNull(Screens.find(null, TextView.class, "Log in with TordeRio"));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backAndCancelReturnWhereTheyCameFrom() {
        Screens.type(null, "Username", "finn");
        Screens.type(null, "Password", "pw");
        Screens.tap(null, "Next");
        // Back leaves the second step, whose Complete button is then gone.
        Screens.tap(null, "Back");
        assertNull(Screens.find(null, TextView.class, "Complete"));
        // Cancel leaves the first step and returns to the options without finishing the screen.
        Screens.tap(null, "Cancel");
        assertNull(Screens.find(null, TextView.class, "Next"));
        assertNotNull(Screens.find(null, TextView.class, "Log in with TordeRio"));
        assertFalse(screen.isFinishing());
    }
}
