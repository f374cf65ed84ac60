/*
 * Holds the recorder's current status in one static field shared process-wide, starting at
 * DEFAULT; the setter logs each change.
 */
package com.cynevan.android.Model;

import android.util.Log;

public enum RecorderStatus {
    DEFAULT, RECORDING, UPLOADING, ERROR;
    private static RecorderStatus recorderStatus = DEFAULT;
    private static final String TAG = "TAC/RecorderStatus";

    public static RecorderStatus getRecorderStatus() {
        return recorderStatus;
    }

    /**
     * A null argument is stored first, then toString throws NullPointerException.
     */
    public static void setRecorderStatus(RecorderStatus recorderStatus) {
        RecorderStatus.recorderStatus = recorderStatus;
        Log.d(TAG, "Setting RecorderStatus to " + recorderStatus.toString());
    }
}
