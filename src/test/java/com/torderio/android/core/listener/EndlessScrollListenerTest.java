package com.torderio.android.core.listener;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private final List<String> calls = new ArrayList<String>();
    private final List<String> items = new ArrayList<String>();
    private ListView list;
    private ArrayAdapter<String> adapter;

    @Test
    public void asksOnceWhenTheLastItemShowsAndAgainWhenTheGrownListEndsInView() {
        show(new EndlessScrollListener(new EndlessScrollListener.LoadMoreListener() {
            @Override
            public void onRefresh() {
                calls.add("onRefresh");
            }

            @Override
            public void loadNextPage() {
                calls.add("loadNextPage");
            }
        }));
        // Empty, and then a first page seen from its top: nothing is asked.
        assertEquals(emptyList(), calls);
        addPage();
        assertEquals(emptyList(), calls);

        scrollTo(items.size() - 1);
        assertEquals(asList("onRefresh", "loadNextPage"), calls);
        // More scrolling at the end while the page is on its way asks no second time.
        scrollTo(items.size() - 2);
        assertEquals(2, calls.size());

        addPage();
        assertEquals(2, calls.size());
        scrollTo(items.size() - 1);
        assertEquals(asList("onRefresh", "loadNextPage", "onRefresh", "loadNextPage"), calls);
    }

    @Test
    public void secondListenerReachesItsOwnCallbackNames() {
        show(new EndlessScrollListener2(new EndlessScrollListener2.LoadMoreListener() {
            @Override
            public void reloadPlayers() {
                calls.add("reloadPlayers");
            }

            @Override
            public void buildAvatarDrawable() {
                calls.add("buildAvatarDrawable");
            }
        }));
        addPage();
        scrollTo(items.size() - 1);
        assertEquals(asList("reloadPlayers", "buildAvatarDrawable"), calls);
    }

    private void show(AbsListView.OnScrollListener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        list.setOnScrollListener(listener);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addPage() {
        for (int i = 0; i < 20; i++) {
            items.add("item " + items.size());
        }
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scrollTo(int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
