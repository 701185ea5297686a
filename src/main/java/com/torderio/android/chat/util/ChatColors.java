/*
 * Holds chat colour constants as hex strings and turns bare six-digit RGB hex into opaque Android
 * colour ints.
 */
package com.torderio.android.chat.util;

/**
 * Colour values used by the chat views.
 */
public final class ChatColors {

    public static final String GRAY_TEXT = "8E8E93";
    public static final String LIGHT_BLUE = "#88C4EEFD";


    public static final String BLUE = "1d67f1";
    public static final String WHITE = "ffffff";
    public static final String BLACK = "000000";
    public static final String LIGHT_GRAY = "f3f3f3";

    public static final String BLACK_SECONDARY = "000000";

    public static final String DARK_BLUE = "0000cc";
    public static final String RED = "d81e3d";
    public static final String GREEN = "009900";
    public static final String ORANGE = "f59105";
    public static final String PURPLE = "9900cc";

    public static final String BACKGROUND = "f0f3f6";
    public static final String DIVIDER_GRAY = "#d8d8d8";

    // Parses an RGB hex string into an opaque ARGB colour
    public static int parseColor(String color){
        // Subtracting 2^24 from a value in 0..0xFFFFFF sets the top alpha byte in two's
        // complement. For example, "ffffff" gives 0xFFFFFF - 0x1000000 = -1, which is 0xFFFFFFFF.
        // The input takes hex digits only, without '#'.
        return Integer.parseInt(color, 16) - 0x1000000;
    }
}
