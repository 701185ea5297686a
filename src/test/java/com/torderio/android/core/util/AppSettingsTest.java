package com.torderio.android.core.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionSurvivesARestartAndIsClearedOnLogout() {
        AppSettings settings = AppSettings.getInstance().init(context);
        settings.setAccessToken("tok-1");
        settings.setLanguage("vi");
        settings.updateLoginState();
        settings.save();
        AppSettings restarted = new AppSettings().init(context);
        assertEquals("tok-1", restarted.getAccessToken());
        assertEquals("vi", restarted.getLanguage());
        assertTrue(restarted.isLoggedIn());
        restarted.clear();
        assertEquals("", settings.getAccessToken());
        assertEquals("en", settings.getLanguage());
        assertFalse(settings.isLoggedIn());
    }

    @Test
    public void everyNameOfASettingReadsWhatAnyOtherNameWrote() {
        AppSettings settings = AppSettings.getInstance().init(context);
        settings.setUsername("Ann");
        assertEquals("Ann", settings.getFullName());
        settings.setUserName("Bob");
        assertEquals("Bob", settings.getDisplayName());
        settings.setLanguage("vi");
        assertEquals("vi", settings.getLocaleKey());
        assertEquals("vi", settings.getLocale());
        assertEquals("vi", settings.getSessionKey());
        settings.setLoginToken("tok-2");
        assertEquals("tok-2", settings.getAccessToken());
        settings.setLoggedOut(false);
        assertTrue(settings.isLoggedIn());
        settings.setGuest(true);
        assertFalse(settings.isLoggedIn());
        settings.setLastTopicId("t1");
        assertEquals("t1", settings.getActiveTopicId());
        settings.setCheckedUserId("u9");
        assertEquals("u9", settings.getLinkedUserId());
    }
}
