/*
 * Exercises the log-in tab against the local server, where setUp creates an ann account. It covers
 * username and password, quick log-in, and the Facebook, Google and Twitter image buttons at
 * indexes 0, 1 and 2. Google tests add AccountManager accounts and tokens, then follow the account
 * picker, a possible consent activity and the loading dialog, and check that accelerometer
 * rotation reads 0 afterwards. Twitter tests point twitter4j's OAuth URLs at the local server
 * through system properties, which tearDown clears. They then drive the sign-in page with a plain
 * HTTP request and feed its redirect back to the page's WebViewClient.
 */
package com.torderio.android.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The log-in tab of LOGIN_WITHOUT_TORDERIO, and the Google sign-in of LOGIN_WITH_TORDERIO. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** What the SDK asks of a Google account. */
    private static final String GOOGLE_SCOPES = "oauth2:https://www.googleapis.com/auth/userinfo.email"
            + " https://www.googleapis.com/auth/userinfo.profile";

    private Backends backends;
    private Screens screens;
    private TordeRioActivity screen;
    private View login;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        backends.server.createAccount("ann", "secret", "ann@sample.game", "Ann Lee");
        screens = new Screens(Screens.NO_ACCOUNT);
        screen = screens.open(sample -> sample.login(null));
        // Page 0 of the screen is the log-in tab that the tests type into and tap on.
        login = Screens.page(screen, 0);
    }

    @After
    public void tearDown() {
        screens.close();
        backends.stop();
        // System properties outlive the test, so the twitter4j URLs are cleared to keep later
        // tests from inheriting them.
        System.clearProperty("twitter4j.oauth.requestTokenURL");
        System.clearProperty("twitter4j.oauth.authenticationURL");
        System.clearProperty("twitter4j.oauth.accessTokenURL");
    }

    @Test
    public void logsInWithUsernameAndPassword() throws Exception {
        Screens.type(login, "Username", "ann");
        Screens.type(login, "Password", "secret");
        Screens.tap(login, "Log in");
        screens.assertLoggedIn(screen, "Ann Lee", true);
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
        Screens.tap(login, "Log in");
        assertEquals("Please enter your username.", Screens.toast());
        Screens.type(login, "Username", "ann");
        Screens.tap(login, "Log in");
        assertEquals("Please enter your password.", Screens.toast());
        Screens.type(login, "Password", "wrong");
        Screens.tap(login, "Log in");
        // The server refuses the wrong password and its answer arrives later, so the test waits
        // for the toast.
        Backends.waitUntil(() -> "Wrong username or password".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void quickLoginMakesAGuestAccount() throws Exception {
        Screens.tap(login, "Quick log-in");
        Backends.waitUntil(() -> AppSettings.getInstance().isLoggedIn() && screen.isFinishing());
        // Quick log-in makes an account whose full name starts with guest-.
        assertTrue(AppSettings.getInstance().getFullName().startsWith("guest-"));
        TordeRioSDK.getInstance().showHome();
        // Once logged in, showHome starts an activity from the sample whose DialogType extra is
        // HOME.
        assertEquals("HOME", shadowOf(screens.sample).getNextStartedActivity().getStringExtra("com.torderio.android.DialogType"));
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        // Image 0 is the Facebook button; the local server answers for it with the name Facebook
        // player.
        Screens.images(login, new ArrayList<>()).get(0).performClick();
        screens.assertLoggedIn(screen, "Facebook player", true);
    }

    @Test
    public void signsInWithTheGoogleAccountOfTheDevice() throws Exception {
        Account account = new Account("ann@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(screens.app);
        shadowOf(accounts).addAccount(account);
        // The token is stored under the exact scope string the SDK requests, so getting it needs
        // no consent.
        accounts.setAuthToken(account, GOOGLE_SCOPES, "google-token-of-ann");
        Screens.images(login, new ArrayList<>()).get(1).performClick();
        // With a single account, the picker's OK signs that account in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.assertLoggedIn(screen, "Google player", true);
    }

    /**
     * The user picks an account whose token request fails (bob's has no token and no
     * authenticator), then tries again with the preselected one. Rotation, forced on while the
     * picker shows, is the user's own again after each try.
     */
    @Test
    public void aFailedGoogleAccountLeavesThePickerToTheNextTry() throws Exception {
        addGoogleAccounts();
        Screens.images(login, new ArrayList<>()).get(1).performClick();
        // Item 1 is bob, whose token request fails.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The loading dialog closes once the failure comes back.
        Backends.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Rotation, switched on while the picker shows, reads 0 again.
        assertEquals(0, rotation());

        // The second try keeps the preselected account and signs in.
        Screens.images(login, new ArrayList<>()).get(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.assertLoggedIn(screen, "Google player", true);
        assertEquals(0, rotation());
    }

    /** The same on LOGIN_WITH_TORDERIO, whose picker OK, with no Google account yet, signs none in. */
    @Test
    public void aFailedGoogleAccountLeavesThePickerToTheNextTryOnTheOtherScreen() throws Exception {
        TordeRioActivity options = screens.open(sample -> sample.loginWithTordeRio(null));
        View google = Screens.images(options.getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO")
                .getView(), new ArrayList<>()).get(1);
        google.performClick();
        // With no Google account yet, the picker's OK signs nobody in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(0, rotation());

        addGoogleAccounts();
        google.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backends.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, rotation());

        google.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.assertLoggedIn(options, "Google player", true);
        assertEquals(0, rotation());
    }

    /**
     * On LOGIN_WITH_TORDERIO the account first asks the user's consent; once granted, the picker
     * comes back and the sign-in goes on.
     */
    @Test
    public void googleSignInGoesOnOnceTheAccountIsGranted() throws Exception {
        TordeRioActivity options = screens.open(sample -> sample.loginWithTordeRio(null));
        Account account = new Account("ann@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(screens.app);
        shadowOf(accounts).addAccount(account);
        // With an authenticator registered but no token stored, the token request asks for consent
        // through an activity.
        shadowOf(accounts).addAuthenticator("com.google");
        Screens.images(options.getSupportFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO").getView(),
                new ArrayList<>()).get(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The consent activity is started for a result from a background request, so the test
        // waits for it.
        Backends.waitUntil(() -> shadowOf(options).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(options).getNextStartedActivityForResult().intent;

        // The token is set before the consent result comes back, so the renewed request succeeds.
        accounts.setAuthToken(account, GOOGLE_SCOPES, "google-token-of-ann");
        shadowOf(options).receiveResult(consent, Activity.RESULT_OK, null);
        // After consent, the loading dialog is dismissed and a new picker is shown in its place.
        assertFalse(loading.isShowing());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(loading, picker);
        assertTrue(picker.isShowing());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.assertLoggedIn(options, "Google player", true);
        assertEquals(0, rotation());
    }

    /** ann's account, with its token, and then bob's, with none. */
    private void addGoogleAccounts() {
        AccountManager accounts = AccountManager.get(screens.app);
        Account ann = new Account("ann@gmail.com", "com.google");
        shadowOf(accounts).addAccount(ann);
        shadowOf(accounts).addAccount(new Account("bob@gmail.com", "com.google"));
        // Only ann gets a token, and bob is added second, as picker item 1.
        accounts.setAuthToken(ann, GOOGLE_SCOPES, "google-token-of-ann");
    }

    private int rotation() {
        // Reads accelerometer rotation, with 0 when the setting is off or never set.
        return Settings.System.getInt(screens.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    @Test
    public void theInputsStandOneUnderTheOtherBesideTheLogo() {
        View username = Screens.find(login, TextView.class, "Username");
        View password = Screens.find(login, TextView.class, "Password");
        // The logo is the second child of the inputs' parent.
        View logo = ((ViewGroup) username.getParent()).getChildAt(1);
        assertTrue(username.getHeight() > 0);
        assertTrue(password.getTop() >= username.getBottom());
        // Both inputs end left of the logo, and the password starts at or below the username's
        // bottom.
        assertTrue(username.getRight() <= logo.getLeft() && password.getRight() <= logo.getLeft());
    }

    @Test
    public void signsInWithTwitterThroughItsPage() throws Exception {
        WebView page = openTwitterPage();
        // Handing the callback URL to the page's client passes its verifier on to twitter4j, which
        // completes the sign-in as tess.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signInOnThePage(page));
        screens.assertLoggedIn(screen, "tess", true);
    }

    @Test
    public void twitterExchangesOnlyTheCallbacksVerifier() throws Exception {
        WebView page = openTwitterPage();
        // Only the host part is changed, so the same query sent to another address must not be
        // exchanged for a token.
        String elsewhere = signInOnThePage(page).replace("exampleapp://callback", "https://elsewhere.example/");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, elsewhere);
        Backends.waitUntil(() -> "Can't connect to Twitter.".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }

    /** Taps the Twitter button, with twitter4j pointed at the stand-in; returns the page's web view. */
    private WebView openTwitterPage() throws Exception {
        // twitter4j reads its OAuth endpoints from these three system properties.
        String oauth = backends.server.getBaseUrl() + "/oauth/";
        System.setProperty("twitter4j.oauth.requestTokenURL", oauth + "request_token");
        System.setProperty("twitter4j.oauth.authenticationURL", oauth + "authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", oauth + "access_token");
        Screens.images(login, new ArrayList<>()).get(2).performClick();
        // The web view appears only after the request token returns, so the test waits for it.
        Backends.waitUntil(() -> Screens.find(null, WebView.class, null) != null);
        return Screens.find(null, WebView.class, null);
    }

    /**
     * The user signs in on the page, which sends the browser on to the URL returned. twitter4j
     * keeps the page address of its first settings for the process, so the page is asked of this
     * test's server.
     */
    private String signInOnThePage(WebView page) throws Exception {
        Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The page loaded is the server's authenticate path, with the request token in the query.
        assertEquals("/oauth/authenticate", loaded.getPath());
        HttpURLConnection signIn = (HttpURLConnection) new URL(backends.server.getBaseUrl() + loaded.getPath() + "?"
                + loaded.getQuery() + "&screen_name=tess").openConnection();
        // Redirects are not followed, so the 302's Location header, which holds the callback with
        // the verifier, can be returned.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        return signIn.getHeaderField("Location");
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        Screens.tap(login, "Forgot password?");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Forgot password opens the server's forgot_password page with a VIEW intent.
        assertEquals(backends.server.getBaseUrl() + "/forgot_password", page.getDataString());
    }

    @Test
    public void getTheAppOpensItsStorePage() {
        Screens.tap(login, "Get the TordeRio app");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The store link names the companion app's package.
        assertEquals("market://details?id=com.ralbetec.torderio", page.getDataString());
    }
}
