// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.pdf;

import android.app.Activity;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): its global settings.
 */
public class Global {

    /** Pages are drawn dark while this is set. */
    public static boolean dark_mode = false;
    /** What one zoom step adds to the reader's scale. */
    public static float zoomStep = 1;

    /**
     * The stand-in needs no set-up. It holds no licence of its own: the app checks its licence
     * before it starts the viewer.
     */
    public static void Init(Activity activity, int licenseType, String company, String mail, String serial) {
    }
}
