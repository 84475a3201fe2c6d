package com.beldaza.reader.core.utils.color;

/**
 * Colours as CSS writes them.
 */
public class ColorUtils {

    /**
     * A colour (0xRRGGBB) as "#rrggbb"; a style other than 0 asks for it half transparent,
     * "#rrggbb80".
     */
    public static String getColor(int color, int style) {
        return String.format("#%06x", color & 0xffffff) + (style != 0 ? "80" : "");
    }
}
