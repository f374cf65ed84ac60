/*
 * Stand-in for Fabric, which no registry here serves: it logs the kits it is started with, under
 * the tag "Fabric", and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Object... kits) {
        Log.i(TAG, "started for " + context.getPackageName() + " with " + Arrays.toString(kits));
        return new Fabric();
    }
}
