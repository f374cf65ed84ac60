/*
 * Visual states of the floating widget; touches drag it only in DEFAULT or DOWN.
 */
package com.cynevan.android.Model;

public enum  FloaterWidgetState {
    DEFAULT, DOWN, RECORDING, PLAYING, UPLOADING, REMOVED
}
