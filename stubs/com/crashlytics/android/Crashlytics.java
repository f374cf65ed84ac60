/*
 * Stand-in for Crashlytics, which no registry here serves: a kit that Fabric.with takes, and the
 * user id it would attach to crash reports, logged under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier " + identifier);
    }
}
