package com.torderio.android.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torderio.android.core.BundledImages;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.home.adapters.ClanListAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawableTest {

    @Test
    public void rowWithoutPictureShowsTheUppercasedFirstLetterOnThePaletteColourOfThatLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BundledImages.load(activity);
        RequestManager.init(activity);
        ClanItem clan = new ClanItem();
        clan.setName("clan x");
        clan.setMemberStatus("joined");
        ArrayList<ClanItem> clans = new ArrayList<ClanItem>();
        clans.add(clan);

        ViewGroup row = (ViewGroup) new ClanListAdapter(activity, clans).getView(0, null, new ListView(activity));
        Bitmap avatar = ((BitmapDrawable) ((CircularNetworkImageView) row.getChildAt(0)).getDrawable()).getBitmap();

        int color = ColorPalette.INSTANCE.colorFor("C");
        assertEquals(color, avatar.getPixel(1, avatar.getHeight() / 2));
        assertTrue(avatar.sameAs(letter("C", color, avatar.getWidth())));
        assertFalse(avatar.sameAs(letter("c", color, avatar.getWidth())));
    }

    private static Bitmap letter(String text, int color, int size) {
        return AppUtils.drawableToBitmap(TextDrawable.builder().width(size).height(size).build(text, color));
    }
}
