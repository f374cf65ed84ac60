/*
 * Maps each sound cue to a raw audio resource and hands it to SoundPlayerService through a
 * started-service Intent under the "audioResource" extra; that service releases any sound still
 * playing before starting the new one.
 */
package com.cynevan.android.Model;

import android.content.Context;
import android.content.Intent;

import com.cynevan.android.R;
import com.cynevan.android.Service.SoundPlayerService;

public enum AudioNotification {
    START, STOP, ERROR;

    /**
     * A null notification throws NullPointerException at the switch, before any service is
     * started.
     */
    public static void playAudio(AudioNotification notification, Context context) {
        Intent intentSoundPlayer = new Intent(context, SoundPlayerService.class);
        switch (notification) {
            case START:
                intentSoundPlayer.putExtra("audioResource", R.raw.start);
                context.startService(intentSoundPlayer);
                break;
            case STOP:
                intentSoundPlayer.putExtra("audioResource", R.raw.stop);
                context.startService(intentSoundPlayer);
                break;
            case ERROR:
                intentSoundPlayer.putExtra("audioResource", R.raw.error);
                context.startService(intentSoundPlayer);
                break;
        }

    }
}
