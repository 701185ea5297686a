package com.torderio.android.chat.widget;

import android.app.Activity;

import com.ralbetec.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerSlidingTabStripTest {

    @Test
    public void stickerTabsTurnThePageAndFollowIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bound the way StickerPanel binds it: icon pages, here without icon addresses.
        ViewPager pager = new ViewPager(activity);
        pager.a(new IconPages());
        DynamicIconTabPageIndicator strip = new DynamicIconTabPageIndicator(activity);
        strip.setViewPager(pager);
        com.torderio.android.core.view.PagerSlidingTabStripTest.tapThenSwipeBack(activity, strip, pager, 0xFF666666);
    }

    private static final class IconPages extends com.torderio.android.core.view.PagerSlidingTabStripTest.TwoPages
            implements PagerSlidingTabStrip.a_2 {

        @Override
        public String a(int position) {
            return "";
        }

        @Override
        public int f() {
            return 0;
        }
    }
}
