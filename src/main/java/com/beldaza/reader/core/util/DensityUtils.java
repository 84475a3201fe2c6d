package com.beldaza.reader.core.util;

/**
 * Sizes given as percentages of the screen.
 */
public class DensityUtils {

    /**
     * A percentage as the fraction of a size it stands for: 5 gives 0.05.
     */
    public static float toRatio(float percent) {
        return percent / 100f;
    }
}
