/*
 * Process-wide singleton holding the app's fixed settings: server and CDN hosts, API version,
 * action strings for the floating-widget service, widget geometry and click thresholds. The two
 * hosts can be overridden by JVM system properties. Two values are persisted in the private
 * TACPref shared preferences. The first is a per-install user ID, generated once as a random UUID
 * on first request. The second is the floater widget's last screen position, whose defaults are
 * given in dp and converted to pixels.
 */
package com.cynevan.android.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.cynevan.android.R;
import com.cynevan.android.Util.Utilities;

import java.util.UUID;

public class Config {

    private static final String TAG = "TAC/Config";

    public static final String PREFS_NAME = "TACPref";
    public static final Utilities util = Utilities.getInstance();

    /**
     * Created lazily by the first getInstance call and then shared by every caller.
     */
    private static Config instance = null;

    public final boolean IS_DEBUG = false;
    public final int API_VERSION = 2;
    public final String ROOT_HOST_PROD = "https://voicenotes.example";
    public final String ROOT_HOST_DEBUG = "https://voicenotes-dev.example";
    public final String CDN_HOST = "https://cdn.voicenotes.example";

    public final String FLOATER_MESSAGE = "com.cynevan.android.Service.MESSAGE";
    public final String FLOATER_STOP_SERVICE = "com.cynevan.android.Service.STOP";
    public final String FLOATER_START_RECORDING = "com.cynevan.android.Service.START_RECORDING";

    public final String FLOATER_RESULT = "com.cynevan.android.Service.IntentResult";
    /**
     * Initial widget position in dp. getFloaterWidgetPosition converts these with util.toPx only
     * when no position has been saved, so the top default is 200 dp in pixels.
     */
    public final int FLOATER_WIDGET_INITIAL_POSITION_TOP = 200;
    public final int FLOATER_WIDGET_INITIAL_POSITION_LEFT = -8;
    public final int FLOATER_WIDGET_RADIUS = 52;
    public final float FLOATER_WIDGET_SCALE_FACTOR = 0.2f;
    public final float DEFAULT_FLOATER_WIDGET_ALPHA = 0.6f;
    public final int DISMISS_BOX_RADIUS = 62;
    public final float DISMISS_BOX_SCALE_FACTOR = 1.2f;

    public final int MAX_CLICK_DURATION = 200;
    public final int MAX_CLICK_DISTANCE = 40;

    public static Config getInstance() {

        if (instance == null) {
            instance = new Config();
        }

        return instance;
    }

    public String getAppHost() {
        // IS_DEBUG is a final false, so this returns the production host unless the
        // voicenotes.appHost system property names another.
        if (IS_DEBUG) {
            return ROOT_HOST_DEBUG;
        } else {
            return System.getProperty("voicenotes.appHost", ROOT_HOST_PROD);
        }
    }

    public String getCdnHost() {
        // Falls back to CDN_HOST unless the voicenotes.cdnHost system property is set.
        return System.getProperty("voicenotes.cdnHost", CDN_HOST);
    }

    public int getApiVersion() {
        return API_VERSION;
    }

    public String getUserID(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key reads back as empty, which triggers generation of a new ID.
        String userID = settings.getString("userID", "");

        if (userID.isEmpty()) {
            userID = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("userID", userID);
            // commit writes synchronously, so the new ID is stored before it is returned and every
            // later call reads the same value.
            editor.commit();

            // Logs the value re-read from preferences, which confirms the commit.
            Log.d(TAG, "empty userID, creating new one  = " + settings.getString("userID", ""));
        } else {
            Log.d(TAG, "userID existing = " + userID);
        }

        return userID;
    }

    public Point getFloaterWidgetPosition(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Each coordinate falls back on its own to its pixel-converted default when
        // setFloaterWidgetPosition has never saved it.
        return new Point(
                settings.getInt("floaterPositionX", util.toPx(FLOATER_WIDGET_INITIAL_POSITION_LEFT, context)),
                settings.getInt("floaterPositionY", util.toPx(FLOATER_WIDGET_INITIAL_POSITION_TOP, context))
        );
    }

    public void setFloaterWidgetPosition(Context context, Point position) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("floaterPositionX", position.x);
        editor.putInt("floaterPositionY", position.y);

        // Synchronous commit, so a getFloaterWidgetPosition call made straight afterwards sees the
        // new values.
        editor.commit();

        Log.d(TAG, "Saved floater position to " + position.toString());
    }

    public String getCopyLinkExtraText(Context context) {
        // Wraps the localized text in parentheses, so a resource text T becomes "(T)". Both the
        // share button and the post-upload clipboard copy append this.
        return "(" + context.getResources().getText(R.string.default_copy_link_extra_text) + ")";
    }
}
