/*
 * Test helpers act as a player in the log-in tests. A Screens instance builds the sample host with
 * the given account extras and waits until the SDK has loaded its strings and started a service.
 * Its open method runs a host call and then builds the TordeRioActivity that the call asked for.
 * The static helpers find views by text or hint, either under a given root or across the windows
 * other than the host's, then type into them, tap them, drain the main looper and read the latest
 * toast. assertLoggedIn checks the whole chain that follows a successful log-in, and close must
 * run after every test so the next SDK start finds no floating button.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.SampleActivity;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What a player does in the log-in tests: the sample host starts the SDK with a game that has no
 * signed-in player, opens a screen, and the views are found by their text or hint in the windows.
 */
final class Screens {

    /** The extras of a game whose player has no TordeRio account yet. */
    static final String NO_ACCOUNT = "{\"email\":\"\",\"access_token\":\"\",\"username\":\"\"}";

    /**
     * Shared by tests that need the application for settings, shadows or the companion check.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SampleActivity sample;
    /**
     * Kept so that close can destroy the host and run its onDestroy.
     */
    private final ActivityController<SampleActivity> host;

    Screens(String extras) throws Exception {
        // setup() takes the host through create, start and resume, which is where the game starts
        // the SDK with these extras.
        host = Robolectric.buildActivity(SampleActivity.class,
                new Intent(app, SampleActivity.class).putExtra(SampleActivity.EXTRA_ACCOUNT, extras)).setup();
        sample = host.get();
        DaoManager dao = DaoManager.getInstance(app);
        // The SDK's start ends by starting the chat service.
        Backends.waitUntil(() -> "OK".equals(dao.getStringByKey("ok", "en"))
                && shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * The game closes: its onDestroy tears the SDK down. The SDK unregisters its receiver from the
     * host it has now, so when a host of an earlier test that never closed registered it, that
     * call refuses; the floating button is gone by then, which is what the next start needs.
     */
    void close() {
        try {
            host.destroy();
        } catch (IllegalArgumentException receiverOfAnEarlierHost) {
        }
    }

    /**
     * A host call may throw so that test lambdas can call host methods that declare checked
     * exceptions.
     */
    interface HostCall {
        void call(SampleActivity sample) throws Exception;
    }

    /** The screen of TordeRioActivity that the host call starts, as the system would start it. */
    TordeRioActivity open(HostCall hostCall) throws Exception {
        // The host only records the intent it starts; Robolectric does not launch it, so the
        // screen is built from that recorded intent.
        hostCall.call(sample);
        TordeRioActivity screen = Robolectric.buildActivity(TordeRioActivity.class,
                shadowOf(sample).getNextStartedActivity()).setup().get();
        // Running the looper lets the screen's posted work, such as fragment transactions, finish
        // before the caller looks for views.
        idle();
        // Services started while the screen opens are cleared, so assertLoggedIn only sees
        // services started after the log-in.
        shadowOf(app).clearStartedServices();
        return screen;
    }

    /** The view of a page of the log-in tabs: 0 log-in, 1 registration. */
    static View page(TordeRioActivity screen, int position) {
        Fragment tabs = screen.getSupportFragmentManager().findFragmentByTag("LOGIN_WITHOUT_TORDERIO");
        ViewPager pager = find(tabs.getView(), ViewPager.class, null);
        // The tag follows the naming scheme FragmentPagerAdapter uses for its pages, made of the
        // pager's id and the page position.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position)
                .getView();
    }

    /**
     * The first view of the type whose text or hint is the text (any, if null), in the newest
     * window above the host's own, or null.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        List<View> roots = new ArrayList<View>();
        if (root != null) {
            roots.add(root);
        } else {
            // With no root, every window root except the host's is searched.
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                if (!name.startsWith(SampleActivity.class.getPackage().getName() + "/" + SampleActivity.class.getName())) {
                    // Inserting at the front reverses the registration order, so the most recently
                    // added window is searched first.
                    roots.add(0, WindowManagerGlobal.getInstance().getRootView(name));
                }
            }
        }
        for (View window : roots) {
            T view = search(window, type, text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static <T extends View> T search(View view, Class<T> type, String text) {
        // With a null text, the first view of the type matches. Otherwise the view must be a
        // TextView whose text or hint equals the text; a null hint becomes "null" and so matches
        // only that exact text.
        if (type.isInstance(view) && (text == null || view instanceof TextView
                && (text.equals(((TextView) view).getText().toString())
                        || text.equals(String.valueOf(((TextView) view).getHint()))))) {
            return type.cast(view);
        }
        // The search is depth-first in child order, and the view itself is checked before its
        // children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = search(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(View root, String hint, String text) {
        // The hint is the assertion message, so a failure names the field that was not found.
        assertNotNull(hint, find(root, TextView.class, hint));
        find(root, TextView.class, hint).setText(text);
    }

    static void tap(View root, String text) {
        assertNotNull(text, find(root, TextView.class, text));
        // performClick returns true only when a click listener ran; idling afterwards runs the
        // work that the click posted.
        assertTrue(find(root, TextView.class, text).performClick());
        idle();
    }

    /** The clickable images of a screen in their order: the sign-in buttons, the log-out icon. */
    static List<ImageView> images(View view, List<ImageView> images) {
        // The search does not continue below a matching image, and a non-clickable image adds
        // nothing to the list.
        if (view instanceof ImageView && view.isClickable()) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i), images);
            }
        }
        return images;
    }

    static void idle() {
        // Posted main-thread tasks run only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // The result is null before any toast has been shown. A toast's view is assumed to be a
        // TextView.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * The chain after a log-in: the session saved (the profile comes with its token), the chat
     * service started where the screen starts it, the welcome banner shown, the screen finished,
     * and the host's showHome let through.
     */
    void assertLoggedIn(TordeRioActivity screen, String fullname, boolean startsChat) throws Exception {
        // init binds the settings to the application before they are read, so the check does not
        // depend on which test touched them first.
        AppSettings settings = AppSettings.getInstance().init(app);
        // The log-in ends on background work, so the saved session and the screen's finishing are
        // polled.
        Backends.waitUntil(() -> settings.isLoggedIn() && screen.isFinishing());
        assertEquals(fullname, settings.getFullName());
        // A null root searches the windows above the host, which is where the welcome banner
        // appears.
        assertNotNull(find(null, TextView.class, "Welcome, " + fullname));
        TextView output = (TextView) sample.getWindow().getDecorView().findViewWithTag("output");
        // The host writes the profile into its output view, and a matching full name shows that
        // the saved session is the one the host reads.
        sample.getUserInfo(null);
        Backends.waitUntil(() -> output.getText().toString().contains("\"fullname\":\"" + fullname + "\""));
        if (startsChat) {
            // This is only valid because open cleared the services started earlier.
            assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        TordeRioSDK.getInstance().showHome();
        // showHome is let through only with a session, and it starts the screen with the HOME
        // dialog type.
        assertEquals("HOME", shadowOf(sample).getNextStartedActivity().getStringExtra("com.torderio.android.DialogType"));
    }
}
