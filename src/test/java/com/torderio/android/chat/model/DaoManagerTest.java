/*
 * Tests DaoManager's language, strings and image tables on the Robolectric app's database. The
 * singleton is cleared first so each test opens a new connection. Strings are loaded through
 * StringsXmlParser, the same way the app loads them, and lookups are checked for hits, misses and
 * languages that were never added.
 */
package com.torderio.android.chat.model;

import static org.junit.Assert.*;

import android.content.Context;

import com.torderio.android.core.api.StringsXmlParser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DaoManager manager;

    @Before
    public void setUp() throws Exception {
        // Each test has a fresh app: forget the connection the last test opened, as a new process would.
        Field instance = DaoManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DaoManager.getInstance(context);
    }

    /** One string of that language, as StringsLoader hands it to addStringsToDB. */
    private static List<Strings> okIn(String code, String value) throws Exception {
        // The value is pasted into the XML unescaped, so callers must pass text without markup
        // characters.
        String xml = "<resources><string name=\"ok\">" + value + "</string></resources>";
        return StringsXmlParser.parse(code, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static Language language(String code, String name) {
        Language language = new Language();
        language.setCode(code);
        language.setName(name);
        return language;
    }

    @Test
    public void stringsAreFoundByKeyAndLanguageCodeAndImagesByName() throws Exception {
        manager.addLanguageToDB(Arrays.asList(language("en", "English"), language("vi", "Tieng Viet")));
        // A language whose code is already stored is not added again and does not replace the
        // stored name. The count stays 2 and "en" keeps "English".
        manager.addLanguageToDB(Collections.singletonList(language("en", "Again")));
        assertEquals(2, manager.getListLanguage().size());
        assertEquals("English", manager.getListLanguage().get(0).getName());
        manager.addStringsToDB("en", okIn("en", "OK"));
        manager.addStringsToDB("fr", okIn("fr", "D'accord"));
        assertEquals("OK", manager.getStringByKey("ok", "en"));
        // Strings stored for "fr", a language never added, are not found. A miss here returns ""
        // rather than null, the same as the unknown key below.
        assertEquals("", manager.getStringByKey("ok", "fr"));
        assertEquals("", manager.getStringByKey("cancel", "en"));
        Image image = new Image();
        image.setName("btn_menu_close.png");
        image.setValue("iVBORw0KGgo=");
        // The image is inserted through the DAO directly. getImageByName returns its stored value
        // unchanged, and returns null for a name with no row.
        manager.getImageDao().insert(image);
        assertEquals("iVBORw0KGgo=", manager.getImageByName("btn_menu_close.png"));
        assertNull(manager.getImageByName("btn_menu_back.png"));
    }
}
