/*
 * Drives the players tab of the compose dialog. setUp creates Ann and twelve other accounts,
 * starts Ann's chat and opens the tabs. Each test reads rows through the list's adapter, where row
 * 0 is a header. The tests cover paging in steps of ten, opening a conversation by tapping a
 * player, and a server-side search in which an empty query restores the full list.
 */
package com.torderio.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.torderio.android.Backends;
import com.torderio.android.chat.adapters.UserListAdapter;
import com.torderio.android.chat.mqtt.RunningChat;
import com.torderio.android.core.model.ChatPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatPlayerListFragmentTest {

    private Backends backends;
    private RunningChat chat;
    private ChatTabFragment tabs;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        String account = backends.gameAccount("ann");
        for (int i = 0; i < 12; i++) {
            // Ids are zero-padded, p00 to p11, so ordering by id matches numeric order (p02 comes
            // before p10); the assertions expect Player 0 first and Player 11 last.
            backends.server.createAccount(String.format("p%02d", i), "secret", "p" + i + "@sample.game", "Player " + i);
        }
        chat = RunningChat.start(backends, account);
        tabs = ChatScreens.openTabs(chat);
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        backends.stop();
    }

    /**
     * The position counts the header row, so row 1 is the first player.
     */
    private static ChatPlayer player(ListView list, int row) {
        return (ChatPlayer) list.getAdapter().getItem(row);
    }

    @Test
    public void pagesThroughThePlayersAndOpensAConversationWithOne() throws Exception {
        final ListView list = ChatScreens.list(tabs, UserListAdapter.class);
        // a header row, then a page of 10 players
        Backends.waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals("Player 0", player(list, 1).getName());
        // Selecting row 10, the last one loaded, asks for the next page; 13 rows are then the
        // header plus all twelve players.
        list.setSelection(10);
        Backends.waitUntil(() -> list.getAdapter().getCount() == 13);
        assertEquals("Player 11", player(list, 12).getName());

        // Row 3 is the third player; clicking that position must open a conversation carrying his
        // user id.
        ChatPlayer partner = player(list, 3);
        list.performItemClick(list.getChildAt(0), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) tabs.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        assertEquals(partner.getUserId(), conversation.getArguments().getString("userId"));
    }

    @Test
    public void searchesPlayersAndAnEmptySearchBringsTheListBack() throws Exception {
        final ListView list = ChatScreens.list(tabs, UserListAdapter.class);
        Backends.waitUntil(() -> list.getAdapter().getCount() == 11);
        // Kept so the test can check that clearing the search brings back this very adapter
        // instance rather than a new one.
        final Object fullList = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        EditText search = ChatScreens.find(list, EditText.class).get(0);
        // The names are capitalised, so the lower-case query only matches if the search ignores
        // case.
        search.setText("player 1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Player 1, Player 10 and Player 11
        Backends.waitUntil(() -> list.getVisibility() == ListView.VISIBLE && list.getAdapter().getCount() == 4);
        // Row 2 is the second match after the header.
        assertEquals("Player 10", player(list, 2).getName());

        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Checked without a wait: an empty query must put back the earlier adapter at once, with
        // no request.
        assertSame(fullList, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
        assertEquals(11, list.getAdapter().getCount());
    }
}
