/*
 * Tests the SDK's floating button over the sample host. setUp starts local backends, gives the
 * shadow SensorManager an accelerometer and starts the sample through SdkStartTest.startSample,
 * which waits for the button. Tests find the SDK's overlay windows among WindowManagerGlobal's
 * root views. They drive them with raw MotionEvents and idle the main looper after each event, so
 * posted work has run before any assertion. tearDown destroys the sample, skipping it if a test
 * already did, and stops the backends.
 */
package com.torderio.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.SampleActivity;
import com.torderio.android.chat.ChatListFragment;
import com.torderio.android.core.floatingactionbutton.ActionItem;
import com.torderio.android.core.floatingactionbutton.FloatingActionButton;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.view.TrashView;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.leaderboard.LeaderboardDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The floating button over the sample host, and the screens opened from its menu. */
@RunWith(RobolectricTestRunner.class)
public class SdkFloatingButtonTest {

    /**
     * Extra that the started screen intent carries; its value also serves as the tag of the
     * fragment the screen shows.
     */
    private static final String DIALOG_TYPE = "com.torderio.android.DialogType";

    private Backends backends;
    private ActivityController<SampleActivity> sample;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same shadowed manager adds the sensor, sends sensor events and is checked for listeners.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        // the device has an accelerometer
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sample = SdkStartTest.startSample(backends.gameAccount("dan"));
    }

    @After
    public void tearDown() {
        SdkStartTest.stopSample(sample);
        backends.stop();
    }

    /**
     * Returns the root views of every registered window that are instances of type, in the order
     * getViewRootNames gives; the list is empty if none match.
     */
    private static List<View> windows(Class<?> type) {
        List<View> views = new ArrayList<View>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (type.isInstance(root)) {
                views.add(root);
            }
        }
        return views;
    }

    private static View button() {
        // Throws IndexOutOfBoundsException when no button window exists, e.g. after the sample is
        // destroyed.
        return windows(FloatingActionButton.class).get(0);
    }

    /** Touches with the finger at raw x, y (the windows sit at their own x, y). */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Event time and down time are both now, and meta state is 0. Idling afterwards runs
        // whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // Down and up at the same point with no move in between, so the button takes it as a tap,
        // not a drag.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    /** From the button's place at 24, 96 onto the close view at the bottom centre. */
    private static void dragOntoTheCloseView() {
        touch(button(), MotionEvent.ACTION_DOWN, 30, 100);
        // The finger moves by (136, 294) from its down point.
        touch(button(), MotionEvent.ACTION_MOVE, 166, 394);
        touch(button(), MotionEvent.ACTION_UP, 166, 394);
    }

    @Test
    public void aTapOpensTheMenuAndEachItemOpensItsScreen() throws Exception {
        // Parallel arrays: index i pairs the i-th menu item window with its DIALOG_TYPE value and
        // the fragment class it must show.
        String[] types = { "HOME", "CHAT", "LEADERBOARD" };
        Class<?>[] screens = { HomeFragment.class, ChatListFragment.class, LeaderboardDialog.class };
        for (int i = 0; i < types.length; i++) {
            // Choosing an item closes the menu, so each round opens it again.
            tap(button());
            List<View> items = windows(ActionItem.class);
            assertEquals(types.length, items.size());
            tap(items.get(i));
            // Choosing an item removes all item windows and hides the button while the screen is
            // open.
            assertTrue(windows(ActionItem.class).isEmpty());
            assertFalse(button().isShown());

            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(types[i], intent.getStringExtra(DIALOG_TYPE));
            ActivityController<TordeRioActivity> screen = Robolectric.buildActivity(TordeRioActivity.class, intent).setup();
            // Looks the fragment up by the same string the intent carried.
            DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(types[i]);
            assertTrue(screens[i].isInstance(dialog));
            assertTrue(dialog.getDialog().isShowing());
            screen.destroy();
            // Idling lets the destroy's posted work run before the button and the EventBus
            // registration are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(button().isShown());
            assertFalse(EventBus.getDefault().isRegistered(screen.get()));
        }
    }

    @Test
    public void theHostHidesShowsLocksAndMovesTheButton() {
        TordeRioSDK sdk = TordeRioSDK.getInstance();
        sdk.hideTordeRioButton();
        assertFalse(button().isShown());
        sdk.showTordeRioButton();
        assertTrue(button().isShown());

        // With dragging off, a move of (100, 100) must leave the window at its start position of
        // 24, 96.
        sdk.setTordeRioButtonDraggable(false);
        touch(button(), MotionEvent.ACTION_DOWN, 30, 100);
        touch(button(), MotionEvent.ACTION_MOVE, 130, 200);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button().getLayoutParams();
        assertEquals(24, params.x);
        assertEquals(96, params.y);

        // The position call writes the window's layout params directly.
        sdk.setTordeRioButtonPosition(50, 60);
        params = (WindowManager.LayoutParams) button().getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(60, params.y);
    }

    @Test
    public void aDiagonalDragMovesTheButtonAndOpensNoMenu() {
        View button = button();
        int w = button.getWidth(), h = button.getHeight();
        // right by its width and up by half its height
        touch(button, MotionEvent.ACTION_DOWN, 30, 100);
        // The finger goes right by w and up by h / 2. With w = h = 56 it moves from 30, 100 to 86,
        // 72, and x must become 24 + 56 = 80.
        touch(button, MotionEvent.ACTION_MOVE, 30 + w, 100 - h / 2);
        touch(button, MotionEvent.ACTION_UP, 30 + w, 100 - h / 2);
        assertTrue(windows(ActionItem.class).isEmpty());
        assertEquals(24 + w, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
    }

    @Test
    public void destroyRemovesTheWindowsAndTheSensorListener() {
        // Kept before stopping, so the same object can be checked as the sensor listener
        // afterwards.
        SdkFloatingButton floatingButton = TordeRioSDK.getInstance().floatingButton;
        // tearDown's later stopSample skips the already destroyed sample.
        SdkStartTest.stopSample(sample);
        assertTrue(windows(FloatingActionButton.class).isEmpty());
        assertTrue(windows(TrashView.class).isEmpty());
        assertFalse(shadowOf(sensors).hasListener(floatingButton));
    }

    @Test
    public void aDropOnTheCloseViewAsksOnceThenHidesTheButton() {
        dragOntoTheCloseView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is walked by child index: the root's third child is the check box, its fifth
        // is the button bar, and the bar's third child is OK. The text checks catch a layout that
        // puts other views there.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        CheckBox dontShowAgain = (CheckBox) root.getChildAt(2);
        assertEquals("Don't show again", dontShowAgain.getText().toString());
        dontShowAgain.performClick();
        ViewGroup buttonBar = (ViewGroup) root.getChildAt(4);
        TextView ok = (TextView) buttonBar.getChildAt(2);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(button().isShown());
        // The choice persists in AppSettings, so it outlives the dialog.
        assertTrue(AppSettings.getInstance().init(app).isInstructionHidden());

        // with "don't show again" checked, the next drop hides the button without asking
        TordeRioSDK.getInstance().showTordeRioButton();
        TordeRioSDK.getInstance().setTordeRioButtonPosition(24, 96);
        dragOntoTheCloseView();
        // No new dialog was created, since the latest is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(button().isShown());
    }

    @Test
    public void turningTheDeviceFaceDownShowsTheHiddenButton() {
        TordeRioSDK.getInstance().hideTordeRioButton();
        // Gravity on a negative z with small x and y means the screen faces down. This makes the
        // hidden button show again, and the vibrator runs for 50 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { 0.3f, 0.2f, -9.8f }).build());
        assertTrue(button().isShown());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
