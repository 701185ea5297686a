/*
 * Builds a custom toast view in the constructor: a centred white TextView on a rounded background
 * drawable, handed to a plain Toast whose show is forwarded. Padding and corner radius are scaled
 * by screen density, so they keep the same size in dp.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short toast whose text is white on the SDK's dark blue, the colour of the welcome popup.
 */
public class ColoredToast {

    private final Toast toast;

    public ColoredToast(Context context, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the horizontal padding is 24 px, the vertical padding is 12 px and the
        // corner radius is 12 px.
        int padding = (int) (12 * density);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#2C3E50"));
        background.setCornerRadius(6 * density);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setBackgroundDrawable(background);

        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);
    }

    public void show() {
        toast.show();
    }
}
