/*
 * Robolectric tests drive the leaderboard dialog of a logged-in game. Each test seeds the backend
 * with players, follows and scores, opens the screen and waits until the SDK's request for a path
 * has been answered. After each answer the test idles the main looper and reads the list's rows as
 * text joined by "|". The tests cover the empty notice, the board list, the monthly ranking with
 * the player's own rank in the header, the friends toggle, rank styling on recycled rows, profile
 * links and paging by cursor. The game and the backends are closed after every test.
 */
package com.torderio.android.leaderboard;

import static com.torderio.android.LoggedInGame.find;
import static com.torderio.android.LoggedInGame.withText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.LoggedInGame;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.util.AppSettings;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private Backends backends;
    private LoggedInGame game;
    private ActivityController<TordeRioActivity> screen;
    private LeaderboardDialog leaderboard;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        game = new LoggedInGame(backends, "ann");
    }

    @After
    public void tearDown() {
        game.finish();
        backends.stop();
    }

    /** ann's own score, which the game submits through the SDK; returns its time. */
    private long submitOwnScore() throws Exception {
        // The count taken before submitting marks where the new score will sit in the server's
        // list.
        int submitted = backends.server.getScores("main").size();
        // The game submits through the SDK on a background path, so the test waits for the server
        // to receive the score.
        game.game.get().submitScore(null);
        Backends.waitUntil(() -> backends.server.getScores("main").size() > submitted);
        return (Long) backends.server.getScores("main").get(submitted).get("time");
    }

    /** bob, cy and dee score above ann on "main", and ann follows bob; returns bob. */
    private String[] annFourthOnMain() throws Exception {
        String[] bob = game.player("bob");
        backends.server.follow("ann", "bob");
        // Each score carries its own time, so the test decides which month it falls in and in what
        // order equal scores rank.
        game.submit(bob, "main", 300, System.currentTimeMillis());
        game.submit(game.player("cy"), "main", 250, System.currentTimeMillis());
        game.submit(game.player("dee"), "main", 200, System.currentTimeMillis());
        // With scores of 300, 250 and 200 above it, the own score of 100 ranks fourth.
        submitOwnScore();
        return bob;
    }

    private void openLeaderboard() throws Exception {
        screen = game.open(LoggedInGame.LEADERBOARD);
        // The dialog is looked up by its tag so that its fields and its Dialog can be reached.
        leaderboard = (LeaderboardDialog) screen.get().getSupportFragmentManager().findFragmentByTag("LEADERBOARD");
        // Opening the dialog always requests the board list, and the list's content is checked
        // only after that answer.
        game.waitForAnswer("/leaderboards");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return find(leaderboard.getDialog().getWindow().getDecorView(), ListView.class);
    }

    /** The texts of the list's rows, its header included, a line a row. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text does not depend
            // on what is on screen.
            rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Hidden text views add nothing, so rows show only what the player sees.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing, because the loop stops
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void tapRow(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching on the text followed by "|" means the text must end at a field boundary.
            if (texts(list.getAdapter().getView(i, null, list)).contains(text + "|")) {
                // The row's view is not needed, so a null view is passed with the position as the
                // id.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // The failure message lists the rows that were there.
        fail("no row " + text + " in\n" + rows());
    }

    /** The rank number of the header or of a ranking row. */
    private static TextView rankText(View row) {
        // The rank number is the second child of the row's first RelativeLayout.
        return (TextView) find(row, RelativeLayout.class).getChildAt(1);
    }

    private void back() {
        // Only an ACTION_UP event is sent, and that is enough for the dialog's back handling.
        leaderboard.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void noBoardShowsTheNoticeUntilClosed() throws Exception {
        openLeaderboard();
        assertNotNull(withText(leaderboard.getDialog().getWindow().getDecorView(), "No leaderboard available"));

        // The close control is reached through the layout next to the avatar image.
        ViewGroup content = (ViewGroup) ((ViewGroup) leaderboard.avatarImage.getParent()).getChildAt(0);
        content.getChildAt(0).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void oneBoardShowsItsRankingOfTheMonthWithTheOwnRank() throws Exception {
        String[] bob = game.player("bob");
        String[] cy = game.player("cy");
        String[] dee = game.player("dee");
        long now = System.currentTimeMillis();
        game.submit(bob, "main", 250, now);
        // A lower second score does not replace the player's best, so only 250 is ranked.
        game.submit(bob, "main", 80, now);
        // This score has the same points as the own score but a time one millisecond later, so the
        // own row comes first at the shared rank 2.
        game.submit(cy, "main", 100, submitOwnScore() + 1);
        // The first day of the current month minus one day falls in the previous month, so this
        // score of 900 is left out of the monthly ranking.
        game.submit(dee, "main", 900, ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).minusDays(1).toInstant().toEpochMilli());
        openLeaderboard();
        game.waitForAnswer("/leaderboards/main/players");
        idle();

        // The header (me), bob's best score, then ann and cy sharing a rank, ann first; not dee's
        // score of last month.
        assertEquals("Me|2|Player ann|100 points|Overall|\n"
                + "1|Player bob|250 points|\n"
                + "2|Player ann|100 points|\n"
                + "2|Player cy|100 points|\n", rows());
    }

    @Test
    public void severalBoardsShowAListToChooseFrom() throws Exception {
        String[] bob = game.player("bob");
        submitOwnScore();
        game.submit(bob, "speed", 30, System.currentTimeMillis());
        openLeaderboard();
        assertEquals("main|\nspeed|\n", rows());

        tapRow("speed");
        game.waitForAnswer("/leaderboards/speed/players");
        idle();
        // On a board without the player's own score, the header shows 0 points and no rank.
        assertEquals("Me|Player ann|0 points|Overall|\n1|Player bob|30 points|\n", rows());
    }

    @Test
    public void friendsToggleRanksTheFollowedPlayers() throws Exception {
        String[] bob = game.player("bob");
        String[] cy = game.player("cy");
        backends.server.follow("ann", "bob");
        game.submit(bob, "main", 250, System.currentTimeMillis());
        game.submit(cy, "main", 300, System.currentTimeMillis());
        submitOwnScore();
        openLeaderboard();
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        TextView toggle = withText(leaderboard.getDialog().getWindow().getDecorView(), "Friends");
        assertTrue(rows().endsWith("1|Player cy|300 points|\n2|Player bob|250 points|\n3|Player ann|100 points|\n"));

        toggle.performClick();
        // The toggle stays disabled while the friends request is in flight.
        assertFalse(toggle.isEnabled());
        game.waitForAnswer("/leaderboards/main/friends");
        idle();
        assertTrue(toggle.isEnabled());
        assertEquals("Overall", toggle.getText().toString());
        assertEquals("Me|2|Player ann|100 points|Friends|\n"
                + "1|Player bob|250 points|\n"
                + "2|Player ann|100 points|\n", rows());

        // Clearing the answered paths makes the next wait require a new answer for a path that was
        // already answered.
        game.answered.clear();
        toggle.performClick();
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        assertEquals("Friends", toggle.getText().toString());
        assertTrue(rows().endsWith("1|Player cy|300 points|\n2|Player bob|250 points|\n3|Player ann|100 points|\n"));
    }

    @Test
    public void aBoardPickedAgainShowsItsOverallRankingWithTheOwnRank() throws Exception {
        // The helper returns the followed player, who also scores on a second board, so the board
        // list has two entries.
        game.submit(annFourthOnMain(), "speed", 30, System.currentTimeMillis());
        openLeaderboard();
        tapRow("main");
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        TextView toggle = withText(leaderboard.getDialog().getWindow().getDecorView(), "Friends");
        toggle.performClick();
        game.waitForAnswer("/leaderboards/main/friends");
        idle();
        assertEquals("Overall", toggle.getText().toString());

        back();
        tapRow("speed");
        game.waitForAnswer("/leaderboards/speed/players");
        idle();
        // Picking another board resets the toggle to the overall ranking.
        assertEquals("Friends", toggle.getText().toString());
        assertTrue(rows().startsWith("Me|Player ann|0 points|Overall|\n"));

        back();
        game.answered.clear();
        tapRow("main");
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        // Ranks above 3 are written with a trailing period, as in "4.", unlike the plain "2" of a
        // rank within the top three.
        assertTrue(rows().startsWith("Me|4.|Player ann|100 points|Overall|\n"));
    }

    @Test
    public void ranksOneToThreeAreWhiteOverTheBadgeAfterALowerRank() throws Exception {
        annFourthOnMain();
        openLeaderboard();
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        ListView list = list();
        View header = list.getAdapter().getView(0, null, list);
        // The header's rank is dark while the own rank is 4.
        assertEquals(Color.parseColor("#292F33"), rankText(header).getCurrentTextColor());

        // a recycled row of rank 4 shows rank 1
        View row = list.getAdapter().getView(1, list.getAdapter().getView(4, null, list), list);
        assertEquals("1", rankText(row).getText().toString());
        assertEquals(Color.WHITE, rankText(row).getCurrentTextColor());

        withText(leaderboard.getDialog().getWindow().getDecorView(), "Friends").performClick();
        game.waitForAnswer("/leaderboards/main/friends");
        idle();
        // Among friends the own rank becomes 2, and the header switches to white over the badge.
        assertEquals("2", rankText(header).getText().toString());
        assertEquals(Color.WHITE, rankText(header).getCurrentTextColor());
    }

    @Test
    public void rankedPlayerOpensTheCompanionAppElseTheWebsite() throws Exception {
        String[] bob = game.player("bob");
        game.submit(bob, "main", 250, System.currentTimeMillis());
        openLeaderboard();
        game.waitForAnswer("/leaderboards/main/players");
        idle();

        tapRow("Player bob");
        // Without the companion app, tapping a ranked player opens the API's base URL.
        assertEquals(ApiClient.getBaseUrl(), shadowOf(game.app).getNextStartedActivity().getDataString());

        game.installCompanion();
        tapRow("Player bob");
        Intent profile = shadowOf(game.app).getNextStartedActivity();
        assertEquals("com.ralbetec.torderio", profile.getPackage());
        // With the companion app installed, the profile link carries the tapped player's id, the
        // game's token and the own user id.
        assertEquals("torderio://user?userId=" + bob[0] + "&displayName=&accessToken=sample-game&meId="
                + AppSettings.getInstance().getUserId(), profile.getDataString());
    }

    @Test
    public void backReturnsToTheBoardListThenCloses() throws Exception {
        String[] bob = game.player("bob");
        submitOwnScore();
        game.submit(bob, "speed", 30, System.currentTimeMillis());
        openLeaderboard();
        tapRow("main");
        game.waitForAnswer("/leaderboards/main/players");
        idle();

        back();
        assertEquals("main|\nspeed|\n", rows());
        // the toggle over the board list, then the list's end
        withText(leaderboard.getDialog().getWindow().getDecorView(), "Friends").performClick();
        // Moving within the short board list must not load more rows or change it.
        list().setSelection(1);
        idle();
        assertEquals("main|\nspeed|\n", rows());
        tapRow("speed");
        game.waitForAnswer("/leaderboards/speed/players");
        idle();
        assertEquals("Me|Player ann|0 points|Overall|\n1|Player bob|30 points|\n", rows());

        back();
        back();
        // The first back returns to the board list, and the second closes the dialog and finishes
        // the screen.
        assertFalse(leaderboard.isAdded());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void rankingPagesFollowTheCursorToTheEnd() throws Exception {
        // Forty players score from 1000 down to 961, one point apart.
        for (int i = 0; i < 40; i++) {
            game.submit(game.player("p" + i), "main", 1000 - i, System.currentTimeMillis());
        }
        openLeaderboard();
        game.waitForAnswer("/leaderboards/main/players");
        idle();
        // The first page holds 20 rankings, and the header takes the remaining row.
        assertEquals(20, list().getAdapter().getCount() - 1);

        list().setSelection(20);
        // Scrolling to the last loaded row asks for the next page from cursor 20.
        game.waitForAnswer("/leaderboards/main/players", "&cursor=20");
        idle();
        list().setSelection(40);
        game.waitForAnswer("/leaderboards/main/players", "&cursor=40");
        idle();
        // A third scroll to the end makes no further request once the last page has come back.
        list().setSelection(40);
        idle();

        assertEquals(40, list().getAdapter().getCount() - 1);
        assertTrue(rows().contains("20.|Player p19|981 points|\n21.|Player p20|980 points|\n"));
        assertTrue(rows().endsWith("40.|Player p39|961 points|\n"));
        int asked = 0;
        for (String request : game.answered) {
            asked += request.startsWith("/leaderboards/main/players?") ? 1 : 0;
        }
        // Exactly three requests were made for the ranking pages: the first page, cursor 20 and
        // cursor 40.
        assertEquals(3, asked);
    }
}
