package com.torderio.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torderio.android.Backends;
import com.torderio.android.SampleActivity;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private Backends backends;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
    }

    @After
    public void tearDown() {
        backends.stop();
    }

    @Test
    public void initialisesWithTheGameAccountAndShowsTheFloatingButton() throws Exception {
        Intent intent = new Intent(app, SampleActivity.class)
                .putExtra(SampleActivity.EXTRA_ACCOUNT, backends.gameAccount("ann"));
        Robolectric.buildActivity(SampleActivity.class, intent).setup();
        final TordeRioSDK sdk = TordeRioSDK.getInstance();
        Backends.waitUntil(() -> sdk.floatingButton != null);
        DaoManager dao = DaoManager.getInstance(app);
        assertTrue(dao.getImageDao().count() > 50);
        Backends.waitUntil(() -> "OK".equals(dao.getStringByKey("ok", "en")));
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(AppSettings.getInstance().init(app).getAccessToken().isEmpty());
    }
}
