/*
 * Moves the floating button's window under the finger and decides, when the touch ends, whether it
 * was a tap, a drag, or a drop onto the close view. ACTION_DOWN stores where the window and the
 * finger started. ACTION_MOVE adds the finger's raw travel to that start and sets the owner's
 * overCloseArea flag. ACTION_UP reads that flag back through isOverClose. Apart from the four
 * start values, all state is read from and written to the owner.
 */
package com.torderio.android.core;

import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;

final class ButtonTouchListener implements View.OnTouchListener {

    final SdkFloatingButton owner;
    private int startX;
    private int startY;
    private float startRawX;
    private float startRawY;

    ButtonTouchListener(SdkFloatingButton floatingButton) {
	owner = floatingButton;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN: {

	    // get start position
	    startX = owner.layoutParams.x;
	    startY = owner.layoutParams.y;

	    // get start raw x and y
	    startRawX = event.getRawX();
	    startRawY = event.getRawY();

	    // The image is at full alpha while touched, and ACTION_UP drops it back to a third.
	    ViewHelper.setAlpha(owner.buttonImage, owner.buttonAlpha);

	    owner.invalidate();

	    return true;
	}

	case MotionEvent.ACTION_UP: {

	    owner.hideCloseView();

	    ViewHelper.setAlpha(owner.buttonImage, owner.buttonAlpha / 3);
	    owner.invalidate();

	    // a touch that barely changed the button's area counts as a tap
	    int width = owner.fab.getWidth();
	    int height = owner.fab.getHeight();
	    int dx = (int) (event.getRawX() - startRawX);
	    int dy = (int) (event.getRawY() - startRawY);
	    // Measures how much the button's area would grow if stretched by the finger's travel. For
	    // a 100x100 button moved 10 px across, 110*100 - 10000 = 1000, which still counts as a
	    // tap; 11 px gives 1100, which is a drag.
	    boolean isMinimizeArea = (width + Math.abs(dx)) * (height + Math.abs(dy))
		    - (width * height) <= SdkFloatingButton.TAP_THRESHOLD;

	    // tap
	    if (isMinimizeArea) {
		view.performClick();
		// A tap breaks out to the final return false, while a drag release returns true.
		break;
	    }

	    // A drop over the close view hides the button at once if the instruction was dismissed for
	    // good, and otherwise shows the dialog whose OK hides it.
	    if (owner.isOverClose()) {
		if (owner.settings.isInstructionHidden()) {
		    owner.fab.setVisibility(View.GONE);
		    owner.closeView.setVisibility(View.GONE);
		} else {
		    owner.showInstructionDialog();
		}
	    }
	    return true;
	}

	case MotionEvent.ACTION_MOVE: {
	    if (!owner.draggable) {
		// The move is left unconsumed, so the window stays where it is.
		return false;
	    }

	    // show close view
	    owner.showCloseView();

	    // close menu
	    if (owner.menu.isOpen()) {
		owner.menu.close(false);
	    }

	    // Raw screen coordinates are used because the view moves with the window, so offsets
	    // relative to the view would shift on every event.
	    int x = startX + (int) (event.getRawX() - startRawX);
	    int y = startY + (int) (event.getRawY() - startRawY);

	    owner.layoutParams.x = x;
	    owner.layoutParams.y = y;

	    Logger.log("Move: " + owner.layoutParams.x + "-"
		    + owner.layoutParams.y);

	    // update layout with new coordinates
	    owner.windowManager.updateViewLayout(owner.fab, owner.layoutParams);

	    // when x and y reach the area of close view
	    if (owner.isInCloseArea(owner.layoutParams.x, owner.layoutParams.y)) {
		owner.overCloseArea = true;
		ViewUtils
			.setImageFromDao(
				owner.closeView.getTrashIcon(),
				owner.daoManager, "ic_close_sdk_focused.png");
	    } else {
		owner.overCloseArea = false;
		ViewUtils.setImageFromDao(
			owner.closeView.getTrashIcon(),
			owner.daoManager, "ic_close_sdk.png");
	    }

	    return true;
	}
	default:
	    break;
	}

	return false;
    }
}
