/*
 * Holds a single ten-colour palette, chosen from in colorFor by the key's hashCode, so callers
 * store no colour per key.
 */
package com.torderio.android.core.util;

/**
 * Background colours for letter avatars. A key always gets the same colour, and each colour is
 * dark enough for white letters.
 */
public final class ColorPalette {

    public static final ColorPalette DEFAULT = new ColorPalette(new int[] {
            0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF303F9F, 0xFF1976D2,
            0xFF00796B, 0xFF388E3C, 0xFFE64A19, 0xFF5D4037, 0xFF455A64 });

    /** The same palette under the name most adapters use. */
    public static final ColorPalette INSTANCE = DEFAULT;

    private final int[] colors;

    private ColorPalette(int[] colors) {
        this.colors = colors;
    }

    public int colorFor(String key) {
        // hashCode % 10 lies in -9..9, and abs brings it into 0..9. For the key "a", hashCode 97
        // gives 7, the eighth colour. A null key throws.
        return colors[Math.abs(key.hashCode() % colors.length)];
    }

}
