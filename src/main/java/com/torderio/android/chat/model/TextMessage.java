/*
 * Adds a text body and its color to the fields inherited from Message, with no validation of
 * either.
 */
package com.torderio.android.chat.model;

/**
 * A text message; textColor is six hex digits without '#', black unless the sender chose one.
 */
public class TextMessage extends Message {

    private String text;
    /**
     * setTextColor stores whatever it is given, null included, replacing this default.
     */
    private String textColor = "000000";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
