package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;

import com.ralbetec.support.v4.app.p;
import com.torderio.android.chat.model.Language;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.home.LanguageFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TordeRioBaseDialogTest {

    @Test
    public void languageScreenComesUpThroughTheLetterLifecycleAndRestartsOnANewLanguage() {
        // TordeRioActivity has no screen of its own for this type and keeps its empty layout.
        Intent intent = new Intent().putExtra("com.torderio.android.DialogType", "SETTINGS");
        TordeRioActivity activity = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
        // What initTordeRioSDK leaves behind: the bundled images, the languages, a saved language.
        BundledImages.load(activity).addLanguageToDB(Arrays.asList(language("en"), language("vi")));
        AppSettings.getInstance().init(activity).setLanguage("vi");

        // Shown the way HomeFragment opens it.
        p ft = activity.d().a();
        ft.a("SETTINGS");
        LanguageFragment dialog = LanguageFragment.newInstance();
        dialog.a(ft, "SETTINGS");
        shadowOf(Looper.getMainLooper()).idle();

        // b(Bundle): the context and the language code are read.
        assertSame(activity, dialog.context);
        assertEquals("vi", dialog.userId);
        // a(LayoutInflater, ViewGroup, Bundle) and a(Bundle): the content sits under the avatar,
        // and its spinner lists the stored languages with the saved one selected.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.avatarImage.getParent()).getChildAt(0);
        Spinner spinner = (Spinner) content.getChildAt(3);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        // f(): the window is sized for portrait.
        WindowManager.LayoutParams window = dialog.c().getWindow().getAttributes();
        assertEquals(DeviceUtils.getScreenWidth(activity) - 2 * DeviceUtils.dpToPx(activity, 8), window.width);
        assertEquals(DeviceUtils.getScreenHeight(activity) * 2 / 3, window.height);

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", AppSettings.getInstance().getLanguage());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("SETTINGS", restart.getStringExtra("com.torderio.android.DialogType"));
    }

    private static Language language(String code) {
        Language language = new Language();
        language.setCode(code);
        language.setName(code);
        return language;
    }
}
