/*
 * Drives the Home dialog of TordeRioActivity for a player logged in as ann, against backends
 * started afresh for each test. openHome opens the screen and waits until the fragment's two
 * start-up requests, /user/profile and /game, have been answered, so each test begins with the
 * header and menu loaded. Menu taps go through the dialog's GridView and then drain the main
 * looper. After that, the next started activity, the latest toast or the latest dialog shows what
 * the tap did. Tests that change the game's description on the server reopen Home so that the new
 * /game reply is read.
 */
package com.torderio.android.home;

import static com.torderio.android.LoggedInGame.latestToast;
import static com.torderio.android.LoggedInGame.find;
import static com.torderio.android.LoggedInGame.withText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.torderio.android.Backends;
import com.torderio.android.LoggedInGame;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Backends backends;
    private LoggedInGame game;
    private ActivityController<TordeRioActivity> screen;
    /**
     * The HOME fragment of the current screen; it is replaced whenever Home is reopened.
     */
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        game = new LoggedInGame(backends, "ann");
        openHome();
    }

    @After
    public void tearDown() {
        game.finish();
        backends.stop();
    }

    private void openHome() throws Exception {
        // Clearing the answered paths first makes the two waits below see only this opening's
        // requests, not ones left from an earlier opening.
        game.answered.clear();
        screen = game.open(LoggedInGame.HOME);
        // The fragment is looked up by the tag HOME, under which the activity adds it.
        home = (HomeFragment) screen.get().getSupportFragmentManager().findFragmentByTag("HOME");
        game.waitForAnswer("/user/profile");
        game.waitForAnswer("/game");
    }

    /** Closes Home, and its screen, and opens it again from the floating button. */
    private void reopenHome() throws Exception {
        // The close button finishes the activity; idling the main looper lets the click's posted
        // work run before the check.
        button(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        // The old controller is taken through pause, stop and destroy before a new screen is
        // opened.
        screen.pause().stop().destroy();
        openHome();
    }

    /** The close (0) or settings (1) button. */
    private View button(int index) {
        // Walks from the avatar image to its parent, takes that parent's first child as the row of
        // header buttons, and returns the button at index.
        return ((ViewGroup) ((ViewGroup) home.avatarImage.getParent()).getChildAt(0)).getChildAt(index);
    }

    private View view() {
        // Home is shown as a dialog, so its views are found under the dialog window's decor view,
        // not the activity's.
        return home.getDialog().getWindow().getDecorView();
    }

    private void tapMenu(String label) {
        GridView grid = find(view(), GridView.class);
        // Every grid cell whose text matches the label is clicked, with the cell's index passed as
        // both position and id.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (withText(grid.getChildAt(i), label) != null) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // Clicks post work to the main looper; idling runs that work so its effects can be checked
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextScreen() {
        // Activities are started through the application, so the next started intent is read from
        // the application's shadow.
        return shadowOf(game.app).getNextStartedActivity();
    }

    @Test
    public void headerShowsTheProfileOverTheLoggedInMenu() {
        assertNotNull(withText(view(), "Player ann"));
        assertNotNull(withText(view(), "Level: 0 - Vip: 0"));
        // A logged-in player gets six menu entries, Log out among them.
        assertEquals(6, find(view(), GridView.class).getAdapter().getCount());
        assertNotNull(withText(view(), "Log out"));
    }

    /** The profile that the log-in through the companion app stores is read in place of a request. */
    @Test
    public void headerShowsTheLevelOfTheStoredProfile() {
        // The stored profile must carry the current user id. Its level 7 and VIP 2 differ from the
        // server's 0 and 0, so the header shows which source was read.
        AppUtils.writeEncryptedFile(game.app.getPackageName(), "{\"status\":true,\"errorCode\":0,\"data\":{\"userId\":\""
                + AppSettings.getInstance().getUserId() + "\",\"defaultAlias\":\"Player ann\",\"level\":7,\"vipLevel\":2}}",
                "user.tordeRio");
        button(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home is reopened without openHome, which would wait for a /user/profile request that the
        // stored profile makes unneeded.
        screen.pause().stop().destroy();
        screen = game.open(LoggedInGame.HOME);
        home = (HomeFragment) screen.get().getSupportFragmentManager().findFragmentByTag("HOME");
        assertNotNull(withText(view(), "Level: 7 - Vip: 2"));
    }

    @Test
    public void profileOpensTheWebsiteElseTheCompanionApp() {
        home.avatarImage.performClick();
        // With no companion app installed, tapping the avatar opens the API base URL.
        assertEquals(ApiClient.getBaseUrl(), nextScreen().getDataString());

        game.installCompanion();
        tapMenu("Profile");
        Intent profile = nextScreen();
        String userId = AppSettings.getInstance().getUserId();
        assertEquals("com.ralbetec.torderio", profile.getPackage());
        // The deep link carries the user id twice, as userId and as meId, the alias as
        // displayName, and sample-game as accessToken.
        assertEquals("torderio://user?userId=" + userId + "&displayName=Player ann&accessToken=sample-game&meId=" + userId,
                profile.getDataString());
    }

    @Test
    public void inviteSendsTheRequestOfTheGame() {
        tapMenu("Invite friends");
        // The invite is a dialog that names the game; Send reports success with a toast.
        Dialog request = ShadowDialog.getLatestDialog();
        assertNotNull(withText(request.getWindow().getDecorView(), "Invited you to play sample-game"));
        withText(request.getWindow().getDecorView(), "Send").performClick();
        assertEquals("Request sent", latestToast());

        tapMenu("Invite friends");
        // The second invite is cancelled, and the cancel toast appears only after the looper has
        // run.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Request cancelled", latestToast());
    }

    @Test
    public void createClanOpensTheCompanionAppForTheGame() {
        game.installCompanion();
        tapMenu("Create a new clan");
        Intent clan = nextScreen();
        assertEquals("com.ralbetec.torderio", clan.getPackage());
        AppSettings settings = AppSettings.getInstance();
        assertEquals("torderio://createclan?gameId=" + settings.getGameId() + "&accessToken=sample-game&userId="
                + settings.getUserId(), clan.getDataString());
    }

    @Test
    public void supportOpensTheConversationWithTheGamesSupportAccount() throws Exception {
        tapMenu("Support");
        // While the game has no support account described, the menu entry only shows this toast.
        assertEquals("This game has no support chat.", latestToast());

        // The first element of what player returns for help is compared with the conversation's
        // userId below, and describeGame names help as the game's support user.
        String supportId = game.player("help")[0];
        backends.server.home.describeGame("sample-game", "Sample Game", "", "help");
        // Home must be reopened so that the changed /game reply is fetched.
        reopenHome();
        tapMenu("Support");
        ConversationFragment conversation = (ConversationFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        // Support opens the CONVERSATION fragment with the support account's id as its userId
        // argument.
        assertEquals(supportId, conversation.getArguments().getString("userId"));
    }

    @Test
    public void gameDetailsOpenTheCompanionAppForTheGame() throws Exception {
        // Describing the game supplies the gameName used in the deep link; no support user is
        // needed here.
        backends.server.home.describeGame("sample-game", "Sample Game", "", null);
        reopenHome();
        game.installCompanion();
        tapMenu("Game details");
        Intent details = nextScreen();
        assertEquals("com.ralbetec.torderio", details.getPackage());
        AppSettings settings = AppSettings.getInstance();
        assertEquals("torderio://game?gameId=" + settings.getGameId() + "&gameName=Sample Game&accessToken=sample-game&userId="
                + settings.getUserId(), details.getDataString());
    }

    @Test
    public void logoutConfirmsThenClearsTheStoredData() throws Exception {
        tapMenu("Log out");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        // Confirming sends /logout, and the checks below wait for its answer.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.waitForAnswer("/logout");

        assertEquals("You are logged out.", latestToast());
        // Log-out empties the access token, clears the logged-in flag and the stored session file,
        // and finishes the screen.
        assertEquals("", AppSettings.getInstance().getAccessToken());
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertEquals("", AppUtils.readEncryptedFile(game.app.getPackageName(), "session.tordeRio"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void newLanguageShowsAfterTheRestart() throws Exception {
        DaoManager dao = DaoManager.getInstance(game.app);
        // The vi strings arrive in the background, so the test waits until a vi entry for
        // invite_friends is stored before choosing the language.
        Backends.waitUntil(() -> !dao.getStringByKey("invite_friends", "vi").isEmpty());
        button(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LanguageFragment settings = (LanguageFragment) screen.get().getSupportFragmentManager().findFragmentByTag("SETTINGS");
        Spinner languages = find(settings.getDialog().getWindow().getDecorView(), Spinner.class);
        // Two languages are offered, with vi at position 1.
        assertEquals(2, languages.getCount());
        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vi", AppSettings.getInstance().getLanguage());
        // Picking a language stores it and finishes the screen; the restart intent is the next
        // started activity.
        assertTrue(screen.get().isFinishing());
        screen = Robolectric.buildActivity(TordeRioActivity.class, nextScreen()).setup();
        home = (HomeFragment) screen.get().getSupportFragmentManager().findFragmentByTag("HOME");
        // After the restart, the menu is drawn from the vi strings.
        assertNotNull(withText(view(), "[vi] Invite friends"));
        assertNotNull(withText(view(), "[vi] Log out"));
    }
}
