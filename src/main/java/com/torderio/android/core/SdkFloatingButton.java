/*
 * Puts a draggable button in its own window over an activity, with a close view at the top of the
 * screen and an action menu that opens from the button. The constructor adds both windows through
 * the window manager, loads images from the DaoManager and starts listening to the accelerometer.
 * After that, ButtonTouchListener drives taps, drags and drops by writing layoutParams,
 * overCloseArea and the close view's visibility on this object. addItem feeds the menu builder and
 * buildMenu creates the menu, which must exist before a drag, hideButton or removeAllViews. A
 * hidden button comes back through showButton or by turning the device face down, until stopSensor
 * ends the sensor updates.
 */
package com.torderio.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.floatingactionbutton.ActionItem;
import com.torderio.android.core.floatingactionbutton.ActionMenu;
import com.torderio.android.core.floatingactionbutton.FloatingActionButton;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.util.gif.GifView;
import com.torderio.android.core.view.TrashView;

import java.io.IOException;
import java.io.InputStream;

public final class SdkFloatingButton extends FrameLayout implements
	SensorEventListener, ActionMenu.MenuListener {

    // largest area change of a touch that still counts as a tap
    static final int TAP_THRESHOLD = 1000;

    // instance
    DaoManager daoManager;
    AppSettings settings;
    String language;

    // display metrics
    private DisplayMetrics displayMetrics;

    // default
    FloatingActionButton fab;
    TrashView closeView;
    WindowManager windowManager;
    /**
     * One params object serves both windows: gravity and position are set on it before each
     * addView, and drags and setPosition keep writing x and y on it for the button.
     */
    WindowManager.LayoutParams layoutParams;

    private SensorManager sensorManager;
    private boolean sensorRegistered = false;

    // menu
    ActionMenu menu;
    private ActionMenu.Builder menuBuilder;
    private com.torderio.android.core.floatingactionbutton.ActionItem.Builder itemBuilder;

    // view
    ImageView buttonImage;
    /**
     * The image's alpha as first read; the button shows it in full while touched or while the menu
     * is open, and at a third otherwise.
     */
    float buttonAlpha;

    // default values
    boolean overCloseArea = false;
    private Vibrator vibrator;
    /**
     * When false, ACTION_MOVE events are refused and the button cannot be dragged; it is set
     * through setMovable.
     */
    boolean draggable = true;

    // listener
    FloatingButtonListener listener;

    private void setListener(FloatingButtonListener listener) {
	this.listener = listener;
    }

    public SdkFloatingButton(Activity activity) {
	super(activity);

	daoManager = DaoManager.getInstance(activity);

	settings = (AppSettings.getInstance()).init(activity);

	language = settings.getLanguage();

	windowManager = (WindowManager) activity
		.getSystemService(Context.WINDOW_SERVICE);

	layoutParams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		PixelFormat.TRANSLUCENT);

	sensorManager = (SensorManager) activity
		.getSystemService(Context.SENSOR_SERVICE);

	// Accelerometer updates at game rate go to onSensorChanged until stopSensor unregisters them.
	if (!sensorRegistered) {
	    sensorManager.registerListener(this,
		    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		    SensorManager.SENSOR_DELAY_GAME);
	    sensorRegistered = true;
	}

	buttonImage = new ImageView(activity);
	buttonImage.setClickable(true);
	buttonImage.setFocusable(true);
	buttonImage.setFocusableInTouchMode(true);
	buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
	buttonImage.setLayoutParams(new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	// The image is looked up by name in the DaoManager, the same way the close icon is swapped
	// while dragging.
	ViewUtils.setImageFromDao(buttonImage, daoManager,
		"com_torderio_sdk_button.png");

	// When AnimatorProxy.NEEDS_PROXY is true, the alpha is read through the proxy, which is also
	// what ViewHelper.setAlpha writes to on such platforms.
	if (AnimatorProxy.NEEDS_PROXY) {
	    buttonAlpha = AnimatorProxy.wrap(buttonImage).getAlpha();
	} else {
	    buttonAlpha = buttonImage.getAlpha();
	}
	ViewHelper.setAlpha(buttonImage, buttonAlpha / 3);

	fab = new FloatingActionButton.Builder(activity).setView(buttonImage)
		.build();

	menuBuilder = new ActionMenu.Builder(activity);

	itemBuilder = new ActionItem.Builder(activity);

	// add close view (TrashView)
	closeView = new TrashView(activity);

	// The close view is added first, centred at the top. Then the gravity on the same params is
	// switched for the button, which starts 24 px right and 96 px down from the top left.
	layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	windowManager.addView(closeView, layoutParams);

	// add floating button
	layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	layoutParams.x = 24;
	layoutParams.y = 96;
	windowManager.addView(fab, layoutParams);

	vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

	// set touch listener
	fab.setOnTouchListener(new ButtonTouchListener(this));

	// The close view starts hidden and is shown only once a drag begins.
	hideCloseView();
    }

    /**
     * Wraps the nav button in an action item made by the shared itemBuilder and passes it to the
     * menu builder, which buildMenu later turns into the menu.
     */
    public final void addItem(com.torderio.android.core.SdkNavButton item) {
	ActionItem actionItem = itemBuilder.setContent(item).build();
	menuBuilder.show(actionItem, 0, 0);
    }

    /**
     * Attaches the menu to the button and registers this object, so onMenuOpened and onMenuClosed
     * switch the button between full and one-third alpha.
     */
    public final void buildMenu() {
	menu = menuBuilder.attach(fab).setMenuListener(this).build();
    }

    public final void showButton() {
	fab.setVisibility(VISIBLE);
    }

    /**
     * Any open menu is closed before the button and the close view are hidden.
     */
    public final void hideButton() {
	if (menu.isOpen()) {
	    menu.close(true);
	}

	fab.setVisibility(GONE);
	closeView.setVisibility(GONE);
    }

    /**
     * Takes both windows off the window manager instead of removing children of this layout. An
     * IllegalArgumentException from either removal ends the method without being rethrown.
     */
    @Override
    public final void removeAllViews() {
	if (menu.isOpen()) {
	    menu.close(true);
	}

	try {
	    if (fab != null) {
		windowManager.removeView(fab);
	    }

	    if (closeView != null) {
		windowManager.removeView(closeView);
	    }
	} catch (IllegalArgumentException e) {
	}
    }

    public final void setMovable(boolean isMovable) {
	this.draggable = isMovable;
    }

    /**
     * Moves the button by removing its window and adding it again with the new x and y. These are
     * offsets from the top left, under the gravity set in the constructor.
     */
    public final void setPosition(int x, int y) {
	layoutParams.x = x;
	layoutParams.y = y;

	if (fab != null) {
	    windowManager.removeView(fab);
	}
	windowManager.addView(fab, layoutParams);
    }

    @Override
    public final void onMenuOpened() {
	// The button is at full alpha while the menu is open, and its screen position is logged.
	ViewHelper.setAlpha(buttonImage, buttonAlpha);

	int[] location = new int[2];
	buttonImage.getLocationOnScreen(location);
	Logger.log("TordeRioSDK: x = " + location[0] + " - y = " + location[1]);
    }

    @Override
    public final void onMenuClosed() {
	ViewHelper.setAlpha(buttonImage, buttonAlpha / 3);
    }

    public final void showCloseView() {
	closeView.setVisibility(VISIBLE);
    }

    public final void hideCloseView() {
	closeView.setVisibility(GONE);
    }

    /**
     * Setup touch listener of the (main) Floating Action Button
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
	fab.setOnTouchListener(new ButtonTouchListener(this));
    }

    // GETTERS

    final int getScreenWidth() {
	// The DisplayMetrics object is created once and reused, but it is refilled on every call, so a
	// rotated screen gives the current width.
	if (displayMetrics == null) {
	    displayMetrics = new DisplayMetrics();
	}
	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	return displayMetrics.widthPixels;
    }

    final int getScreenHeight() {
	// Same as getScreenWidth, but returns the height in pixels.
	if (displayMetrics == null) {
	    displayMetrics = new DisplayMetrics();
	}
	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	return displayMetrics.heightPixels;
    }

    @SuppressWarnings("deprecation")
    void showInstructionDialog() {
	// Builds the instruction dialog in code: a text line, an animated guide, a don't-show-again
	// box, a divider, and a bar with Cancel and OK. OKClickListener later reads the box.
	Context context = getContext();

	int padding = DeviceUtils.dpToPx(context, 8);

	Dialog dialog = new Dialog(context);
	// Touching outside the dialog does not dismiss it.
	dialog.setCanceledOnTouchOutside(false);
	// requestFeature has to run before setContentView, which is called last here.
	dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	dialog.getWindow().setBackgroundDrawable(
		new ColorDrawable(Color.TRANSPARENT));

	LinearLayout root = new LinearLayout(context);
	root.setBackgroundColor(Color.WHITE);
	root.setOrientation(LinearLayout.VERTICAL);
	root.setLayoutParams(new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT));

	TextView instruction = new TextView(context);
	instruction.setText(daoManager.getStringByKey(
		"show_button_instruction", language));
	instruction.setTextColor(Color.parseColor("#8e8e93"));
	instruction.setTextSize(14);
	instruction.setGravity(Gravity.CENTER);
	instruction.setLayoutParams(new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(
			context, 36)));

	InputStream is = null;
	try {
	    // resourceMode selects where the guide animation comes from: 1 reads it from the app's
	    // assets and 0 from a resource beside this class. For any other value, is stays null.
	    if (TordeRioSDK.resourceMode == 1) {
		is = getContext().getAssets().open("sdk_button_instruction.gif");
	    } else if (TordeRioSDK.resourceMode == 0) {
		is = getClass().getResourceAsStream("sdk_button_instruction.gif");
	    }
	} catch (IOException e) {

	    e.printStackTrace();
	}

	final GifView guide = new GifView(context, is);

	guide.setLayoutParams(new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT));

	CheckBox checkBox = new CheckBox(context);
	checkBox.setText(daoManager.getStringByKey("dont_show_again", language));
	checkBox.setTextSize(14);
	checkBox.setTextColor(Color.parseColor("#8e8e93"));
	checkBox.setPadding(padding + checkBox.getPaddingLeft(),
		checkBox.getPaddingTop(), checkBox.getPaddingRight(),
		checkBox.getPaddingBottom());
	checkBox.setLayoutParams(new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));

	View divider1 = new View(context);
	divider1.setBackgroundColor(Color.parseColor("#8e8e93"));
	divider1.setLayoutParams(new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(
			context, 1)));

	LinearLayout buttonBar = new LinearLayout(context);
	buttonBar.setOrientation(LinearLayout.HORIZONTAL);
	buttonBar.setLayoutParams(new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(
			context, 36)));

	Button cancelButton = new Button(context);
	cancelButton.setText(daoManager.getStringByKey("cancel", language));
	cancelButton.setTextSize(14);
	cancelButton.setTextColor(Color.parseColor("#8e8e93"));
	// Width 0 with weight 1 on both buttons splits the bar equally on either side of the 1 dp
	// divider.
	cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
		0, LayoutParams.MATCH_PARENT, 1));
	ViewUtils.setBackground(cancelButton, ViewUtils.createSelector(
		Color.parseColor("#88C4EEFD"), 0));
	cancelButton.setOnClickListener(new CancelClickListener(this, dialog));

	View divider2 = new View(context);
	divider2.setBackgroundColor(Color.parseColor("#8e8e93"));
	divider2.setLayoutParams(new FrameLayout.LayoutParams(
		DeviceUtils.dpToPx(context, 1),
		FrameLayout.LayoutParams.MATCH_PARENT));

	Button okButton = new Button(context);
	ViewUtils.setBackground(okButton, null);
	okButton.setText(daoManager.getStringByKey("ok", language));
	okButton.setTextSize(14);
	okButton.setTextColor(Color.parseColor("#8e8e93"));
	okButton.setLayoutParams(new LinearLayout.LayoutParams(0,
		LayoutParams.MATCH_PARENT, 1));
	ViewUtils.setBackground(okButton, ViewUtils.createSelector(
		Color.parseColor("#88C4EEFD"), 0));
	okButton.setOnClickListener(new OkClickListener(this, dialog, checkBox));

	buttonBar.addView(cancelButton);
	buttonBar.addView(divider2);
	buttonBar.addView(okButton);

	root.addView(instruction);
	root.addView(guide);
	root.addView(checkBox);
	root.addView(divider1);
	root.addView(buttonBar);

	dialog.setContentView(root);
	dialog.show();
    }

    /**
     * Indicates whether the floatingActionButton is over the closeView
     */
    public final boolean isOverClose() {
	return overCloseArea;
    }

    /**
     * Determines whether the specified x and y coordinates are within the
     * closeView area or not
     */
    boolean isInCloseArea(int x, int y) {
	// get location of close view (upper middle)
	final int layoutX = closeView.getContainer().getLeft();
	final int layoutY = closeView.getContainer().getTop();

	// This reduces to centerRawX = x - W + (W - left) / 2 and centerRawY = y - top. With W 1080,
	// the container at left 0 and top 0, and the button at x 500, y 50: frameRawX is 1080,
	// screenRawX is 580, so centerRawX = 540 - 580 = -40, and centerRawY = 50. Both fall in the
	// range, so the result is true.
	final int frameRawX = getScreenWidth() - layoutX;
	final int frameRawY = getScreenHeight() - layoutY;

	final int screenRawX = getScreenWidth() - x;
	final int screenRawY = getScreenHeight() - y;

	final int centerRawX = frameRawX / 2 - screenRawX;
	final int centerRawY = frameRawY - screenRawY;

	// Both bounds are exclusive, so a value of exactly -60 or 180 counts as outside.
	return centerRawX > -60 && centerRawX < 180
		&& centerRawY > -60 && centerRawY < 180;
    }

    /**
     * The accuracy of the sensor has changed.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	// Do nothing
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
	// The values are cloned so that normalising does not write into the event's own array.
	float[] v = event.values.clone();

	// Scales the reading to unit length, so v[2] becomes the cosine of the angle to the device's z
	// axis. A device lying face up at rest reads about (0, 0, 9.8), which gives 0 degrees.
	double norm = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	v[0] = (float) (v[0] / norm);
	v[1] = (float) (v[1] / norm);
	v[2] = (float) (v[2] / norm);
	// Face down gives v[2] = -1, which is 180 degrees. An all-zero reading yields NaN, which
	// Math.round turns into 0, so nothing happens.
	int inclination = (int) Math.round(Math.toDegrees(Math.acos(v[2])));
	// device turned face down: bring the hidden button back
	if (inclination > 155 && vibrator != null) {
	    // Only a hidden button triggers the 50 ms vibration and is shown again; without a vibrator
	    // service the button is not restored this way.
	    if (!fab.isShown()) {
		vibrator.vibrate(50);
		fab.setVisibility(VISIBLE);
	    }
	}
    }

    public final void stopSensor() {
	// The flag makes every call after the first do nothing, until the listener is registered
	// again.
	if (sensorRegistered) {
	    sensorManager.unregisterListener(this);
	    sensorRegistered = false;
	}
    }

    public interface FloatingButtonListener {
	public void onButtonShown();

	public void onButtonHidden();

	public void onButtonMoved();

	public void onButtonFaded();

	public void onCloseShown();

	public void onCloseHidden();

	public void onMenuOpened();
    }
}
