/*
 * Helpers for the app's overlay views, reached through one lazily created shared instance: short
 * toasts, copying a link with a vibration and a toast, mapping a player link to a CDN upload path,
 * m:ss formatting, reading a sound's length, dp and pixel conversions, moving and
 * proximity-testing overlay views, and a running-service check. The only state is the Config
 * reference, which is read for the CDN host on each path lookup.
 */
package com.cynevan.android.Util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cynevan.android.Manager.Config;
import com.cynevan.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
    private static Utilities instance = null;
    private Config config = Config.getInstance();

    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;

    }

    public void notifyToast(CharSequence message, Context context) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    public void notifyToast(@StringRes int message, Context context) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * The first group is greedy, so the split is at the last "/p/" and the id is everything after
     * it: "…/p/abc12" gives the CDN host plus "/uploads/abc12". With no "/p/" the result is null.
     */
    public String getFilePathFromPlayerUrl(String playerUrl) {
        String pattern = "(.*)/p/(.*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(playerUrl);
        String audioPath = null;
        if (m.find()) {
            String trackID = m.group(2);
            audioPath = config.getCdnHost() + "/uploads/" + trackID;
        }
        return audioPath;
    }

    /**
     * Copies under a fixed label, vibrates for 500 ms, then shows the copied-link toast.
     */
    public void copyToClipboard(String url, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Talk&Comment Link", url);
        clipboard.setPrimaryClip(clip);
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        notifyToast(R.string.voice_note_copied, context);
    }

    /**
     * Takes whole seconds, so 125 shows "2:05", and 0 or less shows "0:00".
     */
    public String durationToDisplay(int duration) {
        String display = "0:00";
        if (duration > 0) {
            display = (int) Math.floor(duration / 60) + ":" + String.format("%02d", duration % 60);
        }
        return display;
    }

    /**
     * Builds a throwaway player only to read the length in milliseconds.
     */
    public int getSoundResourceDuration(Context context, int resid) {
        MediaPlayer mp = MediaPlayer.create(context, resid);
        int notificationSoundDuration = mp.getDuration();
        mp.stop();
        mp.release();
        return notificationSoundDuration;
    }

    /**
     * Returns whether v1 (first view) is near (within maxRadius pixels) v2 (second view).
     * Use this to decide if a view draggable is near another view.
     *
     * @param v1        First view.
     * @param v2        Second view.
     * @param maxRadius Maximum number of pixels.
     */
    public boolean isApproaching(View v1, View v2, int maxRadius) {
        int[] v1Location = new int[2];
        v1.getLocationOnScreen(v1Location);
        int[] v2Location = new int[2];
        v2.getLocationOnScreen(v2Location);
        // Square of half-width maxRadius around v2's top-left corner, with strict bounds: for v2
        // at (100, 200) and radius 50, v1's corner must lie strictly inside x 50–150 and y
        // 150–250.
        int[] plane = new int[]{
                v2Location[0] - maxRadius,
                v2Location[0] + maxRadius,
                v2Location[1] - maxRadius,
                v2Location[1] + maxRadius};
        return (v1Location[0] > plane[0] && v1Location[0] < plane[1] &&
                (v1Location[1] > plane[2] && v1Location[1] < plane[3]));

    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 25 dp at density 1.5 is 37.5 + 0.5, so 38 px.
     */
    public int toPx(int x, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (x * scale + 0.5f);
    }

    /**
     * The result is in dp: points (0,0) and (30,40) are 50 px apart, so 25 at density 2.
     */
    public float distance(float x1, float y1, float x2, float y2, Context context) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        float scale = context.getResources().getDisplayMetrics().density;
        return distanceInPx / scale;
    }

    /**
     * Changes the caller's own params object; the view must already be in that window manager.
     */
    public void sendViewTo(WindowManager windowManager, View view, WindowManager.LayoutParams params, int x, int y) {
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(view, params);
    }

    /**
     * Matches fully qualified class names; Integer.MAX_VALUE keeps the list uncapped.
     */
    public boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
