/*
 * Reaches the chat screens as a user would, finding fragments by tag in the fragment manager and
 * views by walking view trees. find is the recursive search the other helpers use, and openTabs
 * goes through openChatList first.
 */
package com.torderio.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torderio.android.chat.mqtt.RunningChat;
import com.torderio.android.core.TordeRioActivity;

import java.util.ArrayList;
import java.util.List;

/** Finds the chat screens and their views as a user sees them. */
final class ChatScreens {

    static ChatListFragment openChatList(RunningChat chat) {
        // openChat() shows the chat list under the tag "CHAT"; the cast fails if a different
        // fragment holds that tag.
        return (ChatListFragment) chat.openChat().getSupportFragmentManager().findFragmentByTag("CHAT");
    }

    /** Taps the chat list's compose button, which opens the players and clans tabs. */
    static ChatTabFragment openTabs(RunningChat chat) {
        ChatListFragment list = openChatList(chat);
        TordeRioActivity activity = (TordeRioActivity) list.getActivity();
        // the close and the compose buttons, in that order
        find(list.getDialog().getWindow().getDecorView(), ImageView.class).stream().filter(View::isClickable)
                .skip(1).findFirst().get().performClick();
        // Runs the click's fragment transaction, so the tabs fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (ChatTabFragment) activity.getSupportFragmentManager().findFragmentByTag("COMPOSE");
    }

    /** The list of a tab whose rows come from an adapter of that type. */
    static ListView list(ChatTabFragment tabs, Class<?> adapterType) {
        for (ListView list : find(tabs.getDialog().getWindow().getDecorView(), ListView.class)) {
            // The lists have header rows, so their adapters are HeaderViewListAdapter wrappers and
            // are matched by the adapter inside; null comes back if no list matches.
            if (adapterType.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())) {
                return list;
            }
        }
        return null;
    }

    /**
     * Searches depth-first, adding a view before its descendants and visiting children in index
     * order, so get(0) is the first match from the top of the tree.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
