package com.torderio.android.chat.model;

import static org.junit.Assert.*;

import android.content.Context;

import com.torderio.android.core.api.StringsXmlParser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    private int nextValue;

    @Before
    public void setUp() throws Exception {
        // Each test has a fresh app: forget the connection the last test opened, as a new process would.
        Field instance = DaoManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DaoManager.getInstance(context);
    }

    /** Gives every plain property of the entity its own value. */
    private <T> T filled(T entity) throws Exception {
        for (Method setter : entity.getClass().getMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (!setter.getName().startsWith("set") || setter.getName().equals("setId") || types.length != 1) {
                continue;
            }
            int value = ++nextValue;
            Object given = types[0] == String.class ? setter.getName().substring(3) + "-" + value
                    : types[0] == int.class ? (Object) value : types[0] == long.class ? (Object) (long) value
                    : types[0] == boolean.class ? (Object) (value % 2 == 0) : null;
            if (given != null) {
                setter.invoke(entity, given);
            }
        }
        return entity;
    }

    /** The row as a new process reads it, field by field against what was written. */
    private static void assertStored(DaoSession session, Object written) throws Exception {
        Object id = written.getClass().getMethod("getId").invoke(written);
        Object read = session.load(written.getClass(), id);
        for (Method getter : written.getClass().getMethods()) {
            String name = getter.getName();
            if (name.startsWith("get") && getter.getParameterTypes().length == 0
                    && getter.getDeclaringClass() == written.getClass()
                    && !name.equals("getMessages") && !name.equals("getStickers")) {
                assertEquals(written.getClass().getSimpleName() + "." + name, getter.invoke(written), getter.invoke(read));
            }
        }
    }

    @Test
    public void everyEntityIsWrittenAndReadBackThroughItsDao() throws Exception {
        TopicEntity topic = filled(new TopicEntity());
        manager.getTopicEntityDao().insert(topic);
        MessageEntity message = filled(new MessageEntity());
        manager.getMessageEntityDao().insert(message);
        UserEntity user = filled(new UserEntity());
        manager.getUserEntityDao().insert(user);
        StickerPack pack = filled(new StickerPack());
        manager.saveStickerPack(pack);
        Sticker sticker = filled(new Sticker());
        manager.saveStickers(Collections.singletonList(sticker), pack.getStickerPackId());
        Image image = filled(new Image());
        manager.getImageDao().insert(image);
        Notification notification = filled(new Notification());
        manager.getNotificationDao().insert(notification);
        NotificationMessage line = filled(new NotificationMessage());
        line.setNotificationId(notification.getId());
        manager.getNotificationMessageDao().insert(line);
        Language language = filled(new Language());
        manager.addLanguageToDB(Collections.singletonList(language));
        Strings strings = filled(new Strings());
        manager.addStringsToDB(language.getCode(), Collections.singletonList(strings));
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "tordeRio.db", null);
        DaoSession restarted = new DaoMaster(helper.getWritableDatabase()).newSession();
        for (Object written : Arrays.asList(topic, message, user, pack, sticker, image, notification, line,
                language, strings)) {
            assertStored(restarted, written);
        }
        assertEquals(pack.getId().longValue(), restarted.load(Sticker.class, sticker.getId()).getStickerPackId());
        assertEquals(language.getId().longValue(), restarted.load(Strings.class, strings.getId()).getLanguageId());
        List<NotificationMessage> lines = restarted.load(Notification.class, notification.getId()).getMessages();
        assertEquals(1, lines.size());
        assertEquals(line.getMessage(), lines.get(0).getMessage());
        helper.close();
    }

    /** One string of that language, as StringsLoader hands it to addStringsToDB. */
    private static List<Strings> okIn(String code, String value) throws Exception {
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
        manager.addLanguageToDB(Collections.singletonList(language("en", "Again")));
        assertEquals(2, manager.getListLanguage().size());
        assertEquals("English", manager.getListLanguage().get(0).getName());
        manager.addStringsToDB("en", okIn("en", "OK"));
        manager.addStringsToDB("fr", okIn("fr", "D'accord"));
        assertEquals("OK", manager.getStringByKey("ok", "en"));
        assertEquals("", manager.getStringByKey("ok", "fr"));
        assertEquals("", manager.getStringByKey("cancel", "en"));
        Image image = new Image();
        image.setName("btn_menu_close.png");
        image.setValue("iVBORw0KGgo=");
        manager.getImageDao().insert(image);
        assertEquals("iVBORw0KGgo=", manager.getImageByName("btn_menu_close.png"));
        assertNull(manager.getImageByName("btn_menu_back.png"));
    }
}
