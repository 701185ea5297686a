/*
 * createContentView builds the popup's content: a LinearLayout that fills its parent and holds a
 * GridView of six hex color strings, which ColorAdapter draws in two rows of three. A selection
 * leaves only through the default EventBus, so the popup keeps no selected-color state. Each call
 * builds a new view and a new adapter.
 */
package com.torderio.android.chat.picker;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.topic.ColorAdapter;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup with a three-column color grid; choosing a color posts an event and closes the popup.
 */
public class ColorPalettePopup extends PickerPopup {
    /**
     * Simple class name, protected so subclasses can use it as a log tag.
     */
    protected static final String TAG = ColorPalettePopup.class.getSimpleName();

    public ColorPalettePopup(Context context) {
        super(context);
    }

    @Override
    public final View createContentView(Context context, FragmentManager fragmentManager) {
        LinearLayout rootView = new LinearLayout(context);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        GridView paletteView = new GridView(context);
        paletteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Both gaps come from AppUtils.dpToPx with the popup's context, computed again on every
        // build.
        paletteView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        paletteView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        // STRETCH_COLUMN_WIDTH makes the three columns share the grid's width equally after
        // spacing. Six items fill exactly two rows; a seventh color would start a third row
        // holding one cell.
        paletteView.setNumColumns(3);
        paletteView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // Positions run row by row: 0 to 2 are the first row and 3 to 5 the second, so position 4
        // is "f59105", the middle of the bottom row.
        List<String> colorItems = new ArrayList<String>();

        // The event carries only the grid position, so this order decides which color each
        // position means. Here position 1 is "0000cc".
        colorItems.add("000000");
        colorItems.add("0000cc");
        colorItems.add("009900");

        colorItems.add("d81e3d");
        colorItems.add("f59105");
        colorItems.add("9900cc");
        ColorAdapter adapter = new ColorAdapter(context, colorItems);
        paletteView.setAdapter(adapter);
        paletteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subscribers receive the index of the chosen cell, not the hex string.
                Event.TextColorSelectEvent event = new Event.TextColorSelectEvent(position);
                // post delivers the event to subscribers registered for this event type. If none
                // is registered, the choice is lost and the tap only closes the popup.
                EventBus.getDefault().post(event);
                // The popup is dismissed after posting, so the event is sent even when dismissing
                // fails.
                dismiss();
            }
        });

        // The grid is the only child, so the LinearLayout adds just a full-size frame around it.
        rootView.addView(paletteView);


        return rootView;
    }


    private View createPaletteLayout(Context context) {
        LinearLayout rootView = new LinearLayout(context);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        GridView paletteView = new GridView(context);
        paletteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        paletteView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        paletteView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        paletteView.setNumColumns(3);
        paletteView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        List<String> colorItems = new ArrayList<String>();

        colorItems.add("000000");
        colorItems.add("0000cc");
        colorItems.add("009900");

        colorItems.add("d81e3d");
        colorItems.add("f59105");
        colorItems.add("9900cc");
        ColorAdapter adapter = new ColorAdapter(context, colorItems);
        paletteView.setAdapter(adapter);
        paletteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event.TextColorSelectEvent event = new Event.TextColorSelectEvent(position);
                EventBus.getDefault().post(event);
                dismiss();
            }
        });

        rootView.addView(paletteView);
        return rootView;
    }


}
