// Stand-in for Fabric's entry point (io.fabric.sdk.android.Fabric); Fabric is shut down and not
// served by a registry. Starting it only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String logName = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(logName, "kit: " + kit.getClass().getName());
        }
        return new Fabric();
    }
}
