/*
 * Exercises the chat list dialog against running backends. Each test creates accounts and topics
 * on the server, starts Ann's chat service subscribed to them, publishes through the broker and
 * waits until the message DAO holds the messages before it opens the list. The assertions read the
 * fragment's topics field directly. They cover newest-first order, paging on scroll, no repeated
 * rows across pages, a topic moving up on a new message, removal after a kick, and the topic
 * picker's failure path. tearDown stops the chat before the backends.
 */
package com.torderio.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torderio.android.Backends;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.RunningChat;
import com.torderio.android.chat.picker.TopicListFragment;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.RequestManager;
import com.torderio.server.ChatRoutes;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    private Backends backends;
    /**
     * Each test sets this; it stays null if a test fails before starting the chat, which is why
     * tearDown checks it.
     */
    private RunningChat chat;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
    }

    @After
    public void tearDown() throws Exception {
        if (chat != null) {
            chat.stop();
        }
        backends.stop();
    }

    @Test
    public void listsRecentChatsNewestFirstAndPagesOnScroll() throws Exception {
        String account = backends.gameAccount("ann");
        ChatRoutes server = backends.server.chat;
        // Twelve topics span two pages, because the list loads ten at a time, as the first wait
        // shows.
        String[] topics = new String[12];
        for (int i = 0; i < topics.length; i++) {
            // Accounts p0 to p11 each open a direct chat with Ann, so topics[i] belongs to Player
            // i.
            backends.server.createAccount("p" + i, "secret", "p" + i + "@sample.game", "Player " + i);
            topics[i] = server.openDirectChat("ann", "p" + i);
        }
        chat = RunningChat.start(backends, account, topics);
        for (int i = 0; i < topics.length; i++) {
            // Published in index order, so topic 11 holds the newest message and must head the
            // list, and topic 0 must be last.
            RunningChat.publish(backends, topics[i], RunningChat.text(topics[i], "Player " + i, "hello " + i));
        }
        // stored by the service, so the server, which subscribed first, has recorded them too
        Backends.waitUntil(() -> DaoManager.getInstance(chat.app).getMessageEntityDao().count() == 12);

        final ChatListFragment list = ChatScreens.openChatList(chat);
        // Only the first page has loaded: ten of the twelve topics.
        Backends.waitUntil(() -> list.topics.size() == 10);
        assertEquals(topics[11], list.topics.get(0).getTopicId());
        assertEquals("Player 11", list.topics.get(0).getName());
        assertEquals("hello 11", list.topics.get(0).getLastMessage());
        // The message came from another player, so the row counts as unread.
        assertTrue(list.topics.get(0).getUnread());

        ListView listView = ChatScreens.find(list.getDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Selecting row 9, the last one loaded, brings the end of the list into view, which asks
        // for the next page; the two remaining topics then arrive, with topic 0 at the bottom.
        listView.setSelection(9);
        Backends.waitUntil(() -> list.topics.size() == 12);
        assertEquals(topics[0], list.topics.get(11).getTopicId());
    }

    @Test
    public void aChatThatMovesToTheTopIsNotListedAgainOnTheNextPage() throws Exception {
        String account = backends.gameAccount("ann");
        // Four topics, but only three get a message before the list opens; the fourth appears
        // later as a new chat.
        String[] topics = new String[4];
        for (int i = 0; i < topics.length; i++) {
            backends.server.createAccount("p" + i, "secret", "p" + i + "@sample.game", "Player " + i);
            topics[i] = backends.server.chat.openDirectChat("ann", "p" + i);
        }
        chat = RunningChat.start(backends, account, topics);
        for (int i = 0; i < 3; i++) {
            RunningChat.publish(backends, topics[i], RunningChat.text(topics[i], "Player " + i, "hello " + i));
        }
        Backends.waitUntil(() -> DaoManager.getInstance(chat.app).getMessageEntityDao().count() == 3);
        final ChatListFragment list = ChatScreens.openChatList(chat);
        // the screen's start made the queue anew; the list's size as each page of recents arrives
        final List<Integer> listedAtPage = new ArrayList<Integer>();
        // Records the list size each time a recents request finishes, so the test can see that a
        // page was fetched after the new chat had already been added to the top.
        RequestManager.getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/chat/recents")) {
                listedAtPage.add(list.topics.size());
            }
        });
        // Three chats fill less than a page of ten, so the end of the list is already showing.
        Backends.waitUntil(() -> list.topics.size() == 3);
        RunningChat.publish(backends, topics[3], RunningChat.text(topics[3], "Player 3", "hello 3"));
        // the new chat goes to the top; the list grew while its end showed, and asks for its next page
        Backends.waitUntil(() -> listedAtPage.stream().anyMatch(size -> size >= 4));
        // A recents page fetched after the new chat moved up could list a chat a second time
        // further down; with four distinct chats, any repeat would show as a fifth name here.
        List<String> listed = new ArrayList<String>();
        list.topics.forEach(topic -> listed.add(topic.getName()));
        assertEquals(List.of("Player 3", "Player 2", "Player 1", "Player 0"), listed);
    }

    @Test
    public void movesATopicWithANewMessageToTheTopAndDropsOneTheUserIsKickedFrom() throws Exception {
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        backends.gameAccount("olga");
        // Olga creates the clan and Ann's membership is set to joined, so her service subscribes
        // to it alongside the direct chat.
        String clan = backends.server.chat.createClan("olga", "Knights");
        backends.server.chat.setClanMember(clan, "ann", "joined");
        String direct = backends.server.chat.openDirectChat("ann", "bob");
        chat = RunningChat.start(backends, account, clan, direct);
        RunningChat.publish(backends, clan, RunningChat.text(clan, "Olga", "welcome"));
        // The direct chat's message is published last, so the direct chat heads the list when it
        // opens.
        RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "hi"));
        Backends.waitUntil(() -> DaoManager.getInstance(chat.app).getMessageEntityDao().count() == 2);

        final ChatListFragment list = ChatScreens.openChatList(chat);
        Backends.waitUntil(() -> list.topics.size() == 2);
        assertEquals(direct, list.topics.get(0).getTopicId());
        // A newer clan message must move the clan above the direct chat while the list stays open,
        // and the row must show that message.
        RunningChat.publish(backends, clan, RunningChat.text(clan, "Olga", "meeting at nine"));
        Backends.waitUntil(() -> clan.equals(list.topics.get(0).getTopicId()));
        assertEquals("meeting at nine", list.topics.get(0).getLastMessage());

        // A kick_user event for Ann's user id, wrapped in a MESSAGE envelope and sent from Olga;
        // it is expected to unsubscribe Ann, drop the clan's row and raise an alert that names the
        // clan.
        JSONObject kick = new JSONObject().put("type", "MESSAGE").put("data", new JSONObject().put("type", "kick_user")
                .put("topicId", clan).put("userId", chat.userId).put("text", "Ann was removed")
                .put("from", new JSONObject().put("userId", "olga").put("fullname", "Olga")));
        RunningChat.publish(backends, clan, kick.toString());
        // Both effects are awaited together, because the row can disappear before or after the
        // unsubscribe takes effect.
        Backends.waitUntil(() -> list.topics.size() == 1 && !chat.subscribed(clan));
        assertEquals(direct, list.topics.get(0).getTopicId());
        assertEquals("kicked from Knights", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theTopicPickerShowsItsListWhenTheRequestFailsAndLetsGoOfItsReceiverOnceClosed() throws Exception {
        // Ann is started with no topics; this test only needs the chat activity open.
        chat = RunningChat.start(backends, backends.gameAccount("ann"));
        TordeRioActivity activity = chat.openChat();
        // Counted before the picker registers its receiver, so an equal count after the picker is
        // removed shows that the receiver was unregistered.
        int receivers = shadowOf(chat.app).getRegisteredReceivers().size();
        // Port 0 binds a free port; closing the socket at once leaves nothing listening there, so
        // every request to that base URL is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiClient.BASE_URL_KEY, "http://localhost:" + closed.getLocalPort());
        }
        TopicListFragment picker = new TopicListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker, "TOPICS").commit();
        // Runs the pending transaction so the picker's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        View window = picker.getView();
        // The spinner turning GONE marks the failed request as finished; the list must then be
        // visible rather than stay hidden.
        Backends.waitUntil(() -> ChatScreens.find(window, ProgressBar.class).get(0).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ChatScreens.find(window, ListView.class).get(0).getVisibility());

        activity.getSupportFragmentManager().beginTransaction().remove(picker).commit();
        // Runs the removal, which tears the fragment down and should unregister its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(receivers, shadowOf(chat.app).getRegisteredReceivers().size());
    }
}
