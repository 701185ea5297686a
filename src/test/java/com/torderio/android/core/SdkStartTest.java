/*
 * Checks how the sample host starts the SDK with a game account. setUp starts local backends and
 * clears the database, so each test begins as a fresh install. startSample and stopSample are
 * shared with the other test classes. Some tests change the start-up path before starting: they
 * edit the account JSON to require a password update, stop the server, or point ApiClient at a
 * local HttpServer through a system property. banner() and replying() help the tests inspect the
 * welcome window and serve fixed HTTP replies.
 */
package com.torderio.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torderio.android.Backends;
import com.torderio.android.SampleActivity;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.StringsLoader;
import com.torderio.android.core.util.AppSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The sample host starts the SDK with a game account. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private Backends backends;
    private ActivityController<SampleActivity> sample;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DaoManager dao = DaoManager.getInstance(app);

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        // the database outlives a test: start as a fresh install
        dao.clearAll();
    }

    @After
    public void tearDown() {
        stopSample(sample);
        backends.stop();
    }

    /** Starts the sample host with the account and waits until the SDK has built its floating button. */
    static ActivityController<SampleActivity> startSample(String account) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class)
                .putExtra(SampleActivity.EXTRA_ACCOUNT, account);
        // setup() runs the host to resumed.
        ActivityController<SampleActivity> sample = Robolectric.buildActivity(SampleActivity.class, intent).setup();
        final TordeRioSDK sdk = TordeRioSDK.getInstance();
        // Blocks until the SDK has assigned floatingButton, which marks the end of its start.
        Backends.waitUntil(() -> sdk.floatingButton != null);
        return sample;
    }

    static void stopSample(ActivityController<SampleActivity> sample) {
        // sample is null when a test never started the host. The isDestroyed check lets a test
        // stop the host itself before tearDown runs.
        if (sample != null && !sample.get().isDestroyed()) {
            sample.destroy();
        }
        // Always idles, so work posted while the host was destroyed runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean buttonShown() {
        // Throws NullPointerException when the SDK has no floating button.
        return TordeRioSDK.getInstance().floatingButton.fab.isShown();
    }

    /** The welcome banner's text view, or null when no banner shows. */
    private static TextView banner() {
        TextView banner = null;
        // If several roots are LinearLayouts, the last one found wins.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            // the banner's own window: avatar and text in a row
            if (root instanceof LinearLayout) {
                // The row's first child is the avatar/text row, and the text is its second child.
                banner = (TextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(1);
            }
        }
        return banner;
    }

    /** A server on this machine that answers every request with body[0] and that Last-Modified. */
    private static HttpServer replying(final String[] body, final String lastModified) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // body[0] is read on each request, so a test can change the reply between requests by
            // writing into the array.
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            // The content length is the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void initialisesWithTheGameAccountAndShowsTheFloatingButton() throws Exception {
        // Captured before start and compared by identity afterwards.
        SSLSocketFactory gamesHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
        sample = startSample(backends.gameAccount("ann"));
        // the game's HTTPS settings stay the game's
        assertSame(gamesHttps, HttpsURLConnection.getDefaultSSLSocketFactory());
        // More than 50 images means the bundled images were stored.
        assertTrue(dao.getImageDao().count() > 50);
        // The strings load after the button exists, so the test polls until "ok" maps to "OK" in
        // English.
        Backends.waitUntil(() -> "OK".equals(dao.getStringByKey("ok", "en")));
        AppSettings settings = AppSettings.getInstance().init(app);
        assertFalse(settings.getAccessToken().isEmpty());
        assertTrue(settings.getGameId().length() > 0);
        // The first service start the SDK asked for is ChatService.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(buttonShown());
    }

    @Test
    public void aSecondStartWelcomesThePlayerByName() throws Exception {
        String account = backends.gameAccount("bea");
        sample = startSample(account);
        // Waits for the strings before stopping, so the first run has finished its loading.
        Backends.waitUntil(() -> "OK".equals(dao.getStringByKey("ok", "en")));
        stopSample(sample);

        sample = startSample(account);
        assertTrue(buttonShown());
        // On the second start the banner greets the account by its full name.
        assertEquals("Welcome, Player bea", banner().getText().toString());
    }

    @Test
    public void theWelcomeBannerGoesWithTheGameWhenTheGameEndsFirst() throws Exception {
        sample = startSample(backends.gameAccount("dot"));
        assertNotNull(banner());
        stopSample(sample);
        // The banner window goes when the host is destroyed.
        assertNull(banner());
        // the banner's timer, due 3.6 s after it came, finds it gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void showsTheRequestErrorWhenTrackFailsWithNothingCached() throws Exception {
        // an account that must still set its password goes straight to track, and the server is down
        String account = backends.gameAccount("cid").replace("\"require_update_password\":false",
                "\"require_update_password\":true");
        // With the server stopped, track fails and nothing is cached, so exactly one toast shows
        // and the button still appears.
        backends.server.stop();
        sample = startSample(account);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(buttonShown());
    }

    @Test
    public void startsWhenTheTrackReplyNamesNoLanguages() throws Exception {
        // an account that must still set its password goes straight to track
        String account = backends.gameAccount("dee").replace("\"require_update_password\":false",
                "\"require_update_password\":true");
        // The reply has status true and errorCode 0 but no language list, and an empty
        // Last-Modified.
        HttpServer server = replying(new String[] { "{\"status\":true,\"errorCode\":0}" }, "");
        System.setProperty(ApiClient.BASE_URL_KEY, "http://localhost:" + server.getAddress().getPort());
        try {
            sample = startSample(account);
        } finally {
            // Stopping is safe here because startSample has already waited for the button.
            server.stop(0);
        }
        assertTrue(buttonShown());
    }

    @Test
    public void aChangedStringsFileThatFailedToLoadIsLoadedTheNextTime() throws Exception {
        Language english = new Language();
        english.setCode("en");
        // Registers English in the database before any strings file is loaded.
        dao.addLanguageToDB(Collections.singletonList(english));
        // the first reply is a proxy's error page, the next one the file
        String[] body = { "<html><body>Bad gateway</body></html>" };
        // Both replies carry the same Last-Modified, so loading the second one shows the failed
        // first parse was not counted as current.
        HttpServer server = replying(body, "Tue, 01 Jul 2025 10:00:00 GMT");
        String url = "http://localhost:" + server.getAddress().getPort() + "/strings/en.xml";
        try {
            // get() blocks until the loader has finished, so the body can be swapped before the
            // second request.
            new StringsLoader(app, "en", false).execute(url).get();
            body[0] = "<resources><string name=\"ok\">Okay</string></resources>";
            new StringsLoader(app, "en", false).execute(url).get();
        } finally {
            server.stop(0);
        }
        assertEquals("Okay", dao.getStringByKey("ok", "en"));
    }
}
