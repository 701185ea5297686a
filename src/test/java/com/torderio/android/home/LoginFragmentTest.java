package com.torderio.android.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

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

/** The log-in tab of LOGIN_WITHOUT_TORDERIO. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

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
        login = Screens.page(screen, 0);
    }

    @After
    public void tearDown() {
        screens.close();
        backends.stop();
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
        Backends.waitUntil(() -> "Wrong username or password".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void quickLoginMakesAGuestAccount() throws Exception {
        Screens.tap(login, "Quick log-in");
        Backends.waitUntil(() -> AppSettings.getInstance().isLoggedIn() && screen.isFinishing());
        assertTrue(AppSettings.getInstance().getFullName().startsWith("guest-"));
        TordeRioSDK.getInstance().showHome();
        assertEquals("HOME", shadowOf(screens.sample).getNextStartedActivity().getStringExtra("com.torderio.android.DialogType"));
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        Screens.images(login, new ArrayList<>()).get(0).performClick();
        screens.assertLoggedIn(screen, "Facebook player", true);
    }

    @Test
    public void signsInWithTheGoogleAccountOfTheDevice() throws Exception {
        Account account = new Account("ann@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(screens.app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email"
                + " https://www.googleapis.com/auth/userinfo.profile", "google-token-of-ann");
        Screens.images(login, new ArrayList<>()).get(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.assertLoggedIn(screen, "Google player", true);
    }

    @Test
    public void signsInWithTwitterThroughItsPage() throws Exception {
        WebView page = openTwitterPage();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signInOnThePage(page));
        screens.assertLoggedIn(screen, "tess", true);
    }

    @Test
    public void twitterExchangesOnlyTheCallbacksVerifier() throws Exception {
        WebView page = openTwitterPage();
        String elsewhere = signInOnThePage(page).replace("exampleapp://callback", "https://elsewhere.example/");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, elsewhere);
        Backends.waitUntil(() -> "Can't connect to Twitter.".equals(Screens.toast()));
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }

    /** Taps the Twitter button, with twitter4j pointed at the stand-in; returns the page's web view. */
    private WebView openTwitterPage() throws Exception {
        String oauth = backends.server.getBaseUrl() + "/oauth/";
        System.setProperty("twitter4j.oauth.requestTokenURL", oauth + "request_token");
        System.setProperty("twitter4j.oauth.authenticationURL", oauth + "authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", oauth + "access_token");
        Screens.images(login, new ArrayList<>()).get(2).performClick();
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
        assertEquals("/oauth/authenticate", loaded.getPath());
        HttpURLConnection signIn = (HttpURLConnection) new URL(backends.server.getBaseUrl() + loaded.getPath() + "?"
                + loaded.getQuery() + "&screen_name=tess").openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        return signIn.getHeaderField("Location");
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        Screens.tap(login, "Forgot password?");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(backends.server.getBaseUrl() + "/forgot_password", page.getDataString());
    }

    @Test
    public void getTheAppOpensItsStorePage() {
        Screens.tap(login, "Get the TordeRio app");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.ralbetec.torderio", page.getDataString());
    }
}
