// Stand-in for Fabric's entry class (io.fabric.sdk.android.Fabric), under the name that com.beldaza.reader.c.Analytics
// imports: Fabric's reporting services cannot be had here, so starting it only writes the kits to the log.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    /** Starts the given kits (Fabric.with). */
    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit started: " + kit.getClass().getName());
        }
    }
}
