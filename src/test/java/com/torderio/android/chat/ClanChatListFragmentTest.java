/*
 * Tests the clans tab of the compose dialog. setUp has Olga own eleven clans, Knights 0 to 10,
 * with Ann joined to every one except Knights 1, where she has only requested to join. It also
 * adds Lancers, which Ann is not in. setUp then opens the tabs, switches the pager to clans and
 * waits for the first page. The tests page on, open a joined clan's conversation, send a requested
 * clan to the website, and search all clans.
 */
package com.torderio.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.torderio.android.Backends;
import com.torderio.android.chat.adapters.ClanListAdapter;
import com.torderio.android.chat.mqtt.RunningChat;
import com.torderio.android.core.model.ClanItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClanChatListFragmentTest {

    private Backends backends;
    private RunningChat chat;
    /**
     * Topic ids of the Knights clans; the index equals the number in the clan's name.
     */
    private final String[] clans = new String[11];
    private ChatTabFragment tabs;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        String account = backends.gameAccount("ann");
        backends.gameAccount("olga");
        for (int i = 0; i < clans.length; i++) {
            clans[i] = backends.server.chat.createClan("olga", "Knights " + i);
            // Only Knights 1 is "requested"; with the header at row 0 it sits in row 2, the row
            // that opens the website.
            backends.server.chat.setClanMember(clans[i], "ann", i == 1 ? "requested" : "joined");
        }
        // Ann is not a member, so only a search across all clans can find it.
        backends.server.chat.createClan("olga", "Lancers");
        chat = RunningChat.start(backends, account);
        tabs = ChatScreens.openTabs(chat);
        // Pager item 1 is the clans tab; idle lets the pager create that page before its list is
        // looked up.
        ChatScreens.find(tabs.getDialog().getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        list = ChatScreens.list(tabs, ClanListAdapter.class);
        // a header row, then a page of 10 clans
        Backends.waitUntil(() -> list.getAdapter().getCount() == 11);
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        backends.stop();
    }

    private ClanItem clan(int row) {
        return (ClanItem) list.getAdapter().getItem(row);
    }

    @Test
    public void pagesThroughMyClansAndOpensTheChatOfAJoinedOne() throws Exception {
        list.setSelection(10);
        // Twelve rows: the header and all eleven Knights clans.
        Backends.waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("Knights 10", clan(11).getName());

        // Row 3 is Knights 2, a joined clan, so its conversation opens with clans[2] as the topic.
        list.performItemClick(list.getChildAt(0), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) tabs.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        assertEquals(clans[2], conversation.getArguments().getString("topicId"));

        // a clan the user has only asked to join opens the website, the companion app being absent
        list.performItemClick(list.getChildAt(0), 2, 2);
        // The started intent is a VIEW action, because no companion package is installed in this
        // test.
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat.app).getNextStartedActivity().getAction());
    }

    @Test
    public void searchesAllClansAndAnEmptySearchBringsMyClansBack() throws Exception {
        final Object myClans = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        EditText search = ChatScreens.find(list, EditText.class).get(0);
        search.setText("lancers");
        // The query is lower case, so finding "Lancers" requires a search that ignores case.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backends.waitUntil(() -> list.getVisibility() == ListView.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals("Lancers", clan(1).getName());
        assertEquals("", clan(1).getMemberStatus());

        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertSame(myClans, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
    }
}
