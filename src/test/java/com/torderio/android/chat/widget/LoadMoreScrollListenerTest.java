package com.torderio.android.chat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreScrollListenerTest {

    private int loads;

    @Test
    public void asksForOlderMessagesWhenAScrollComesToRestAtTheTopOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        list.setStackFromBottom(true);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(60, "message")));
        list.setOnScrollListener(new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads++;
            }
        }));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals(0, loads);

        list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(1, loads);

        // Leaving the top starts a fling there, and the scroll comes to rest further down.
        list.smoothScrollToPosition(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals(1, loads);
    }
}
