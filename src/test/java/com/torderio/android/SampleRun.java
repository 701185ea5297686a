/*
 * Boots the local backends and starts SampleActivity with a game account for "player". It then
 * waits until the SDK has added its floating button as a window of its own. Every root window that
 * WindowManagerGlobal knows is printed as an indented tree of its visible views and drawn onto one
 * white bitmap at its window position. The bitmap is sized to the activity's decor view. The
 * backends are stopped in the finally block, so a failed wait or write still shuts them down.
 */
package com.torderio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.torderio.android.core.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs SampleActivity under Robolectric against mosquitto and the stand-in
 * server on this machine, waits for the SDK to initialise, prints what the screen holds and saves
 * a PNG of it to target/sample.png. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleRun {

    @Test
    public void run() throws Exception {
        Backends backends = Backends.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class)
                    .putExtra(SampleActivity.EXTRA_ACCOUNT, backends.gameAccount("player"));
            Activity activity = Robolectric.buildActivity(SampleActivity.class, intent).setup().get();
            // The floating button is a window of its own beside the activity's.
            Backends.waitUntil(() -> {
                // The button is in no activity's view hierarchy, so the wait checks every
                // registered root view and is satisfied once one of them is a
                // FloatingActionButton.
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    if (WindowManagerGlobal.getInstance().getRootView(name) instanceof FloatingActionButton) {
                        return true;
                    }
                }
                return false;
            });

            View decor = activity.getWindow().getDecorView();
            // setup() has laid out the decor view, which gives it a size; the canvas covers only
            // that area, so a window placed beyond it is clipped.
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            // White is painted first, so areas no window covers come out white in the PNG instead
            // of transparent.
            canvas.drawColor(Color.WHITE);
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                int x = 0, y = 0;
                // The activity's own window is drawn at the origin, and every other window is
                // drawn at the x and y of its WindowManager.LayoutParams; a button window with
                // x=40 and y=120 is drawn 40 pixels right and 120 down.
                if (root.getLayoutParams() instanceof WindowManager.LayoutParams && root != decor) {
                    x = ((WindowManager.LayoutParams) root.getLayoutParams()).x;
                    y = ((WindowManager.LayoutParams) root.getLayoutParams()).y;
                }
                System.out.println("window " + name + " at " + x + "," + y);
                print(root, "  ");
                // save and restore undo each translation, so the offsets of one window do not
                // carry over to the next.
                canvas.save();
                canvas.translate(x, y);
                root.draw(canvas);
                canvas.restore();
            }
            // The path is relative to the working directory, so the target directory must exist or
            // FileOutputStream throws FileNotFoundException.
            File png = new File("target/sample.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        } finally {
            backends.stop();
        }
    }

    /**
     * Writes one line per visible view: the indent, the simple class name, the laid-out size, any
     * TextView text in quotes and any content description in brackets. It then recurses into
     * children with two more spaces of indent; a view that is not VISIBLE is skipped together with
     * its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                .append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
