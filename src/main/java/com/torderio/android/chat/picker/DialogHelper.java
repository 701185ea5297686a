/*
 * Static helpers that build and show AlertDialogs: plain messages, OK/Cancel confirmations, item
 * lists and a color palette. Each builds a dialog, wires buttons or item clicks to the caller's
 * listener or to a plain dismiss, and shows it at once. The palette reports its choice through an
 * EventBus event rather than a return value, and only the index of the tapped color is sent.
 */
package com.torderio.android.chat.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.topic.ColorAdapter;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class DialogHelper {

    /**
     * Builds a three-column grid of six hex color strings and places the created dialog relative
     * to the anchor. Tapping a cell posts a TextColorSelectEvent carrying the cell's position.
     */
    private static void showColorPicker(Context context, final View anchorView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int showLocX = location[0];
        int showLocY = location[1];
        // With BOTTOM gravity, y counts up from the screen bottom. Here it is set to the anchor's
        // top minus its height, e.g. an anchor at y = 1500 and 100 px tall gives 1400.
        windowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        windowParams.x = showLocX;
        windowParams.y = showLocY - anchorView.getHeight();
        dialog.getWindow().setAttributes(windowParams);

        LinearLayout rootView = new LinearLayout(context);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        GridView paletteView = new GridView(context);
        LinearLayout.LayoutParams paletteViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paletteViewLayoutParams.gravity = Gravity.CENTER;
        paletteViewLayoutParams.topMargin = AppUtils.dpToPx(context, 8);
        paletteViewLayoutParams.leftMargin = AppUtils.dpToPx(context, 8);
        paletteViewLayoutParams.rightMargin = AppUtils.dpToPx(context, 8);
        paletteViewLayoutParams.bottomMargin = AppUtils.dpToPx(context, 8);
        paletteView.setLayoutParams(paletteViewLayoutParams);
        paletteView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        paletteView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        // Six items in three stretched columns make two rows. The margins and spacing are
        // converted from dp so the grid keeps its look across screen densities.
        paletteView.setNumColumns(3);
        paletteView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        List<String> colorItems = new ArrayList<String>();

        // Listeners receive the index into this list, not the hex string, so reordering these
        // entries changes what each index means.
        colorItems.add("000000");
        colorItems.add("d81e3d");
        colorItems.add("0000cc");

        colorItems.add("009900");
        colorItems.add("f59105");
        colorItems.add("9900cc");

        ColorAdapter adapter = new ColorAdapter(context, colorItems);
        paletteView.setAdapter(adapter);
        paletteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping "f59105", the middle of the second row, posts position 4.
                Event.TextColorSelectEvent event = new Event.TextColorSelectEvent(position);
                EventBus.getDefault().post(event);
                dialog.dismiss();
            }
        });

        rootView.addView(paletteView);

        builder.setView(rootView);
        builder.show();
    }

    public static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The caller's listener runs only for the positive button. Cancel just closes the dialog.
     */
    public static void showConfirmDialog(Context context, String message, String positiveButtonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Takes a string resource id instead of text. Builder.setMessage resolves it.
     */
    private static void showMessage(Context context, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The listener's which argument is the index of the tapped entry in items.
     */
    public static void showItemsDialog(Context context, String[] items, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, onClickListener);
        builder.show();
    }

    public static void showResendDeleteDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // The listener gets which = 0 for Resend and which = 1 for Delete.
        showItemsDialog(context, new String[]{"Resend", "Delete"}, onClickListener);
    }
}
