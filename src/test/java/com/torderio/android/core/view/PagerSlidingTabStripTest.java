package com.torderio.android.core.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralbetec.support.v4.view.ViewPager;
import com.ralbetec.support.v4.view.s;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerSlidingTabStripTest {

    private static final int ACCENT = 0xFF1D67F1;

    @Test
    public void tappingATabTurnsThePageAndTurningThePageMovesTheIndicator() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.a(new TwoPages());
        // Bound the way ChatTabFragment binds it.
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity);
        strip.b(ACCENT);
        strip.a();
        strip.a(0xFFE8EAF1);
        strip.a(pager);
        tapThenSwipeBack(activity, strip, pager, ACCENT);
    }

    /**
     * Lays the strip out above the pager, taps the second tab, then swipes back to the first page;
     * the strip's indicator (drawn in indicatorColor) must follow each page change.
     */
    public static void tapThenSwipeBack(Activity activity, View strip, ViewPager pager, int indicatorColor) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertIndicatorUnder(strip, 0, indicatorColor);

        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        settle(pager);
        assertIndicatorUnder(strip, 1, indicatorColor);

        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        settle(pager);
        assertEquals(0, pager.getCurrentItem());
        assertIndicatorUnder(strip, 0, indicatorColor);
    }

    /** Runs the frames of the pager's smooth scroll to its end. */
    private static void settle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertIndicatorUnder(View strip, int selected, int indicatorColor) {
        Bitmap frame = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(frame));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) strip).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            int pixel = frame.getPixel((tab.getLeft() + tab.getRight()) / 2, frame.getHeight() - 1);
            assertEquals("indicator under tab " + i, i == selected, pixel == indicatorColor);
        }
    }

    /** Two plain pages with titles. */
    public static class TwoPages extends s {

        @Override
        public Object a(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public boolean a(View view, Object page) {
            return view == page;
        }

        @Override
        public int d() {
            return 2;
        }

        @Override
        public CharSequence b(int position) {
            return "Page " + position;
        }
    }
}
