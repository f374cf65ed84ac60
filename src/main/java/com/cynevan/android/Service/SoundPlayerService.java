package com.cynevan.android.Service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Simple helper for playing media from sounds folder of the app or streaming it from a URL.
 */
public class SoundPlayerService extends Service {

    private static final String TAG = "TAC/SoundPlayerService";
    MediaPlayer objPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SoundPlayerService started");
    }

    /**
     * Accepts either audioResource (a raw resource id, as sent by AudioNotification) or url.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // A new sound replaces one that is still playing.
            if (objPlayer != null) {
                objPlayer.release();
            }
            if (intent.hasExtra("audioResource")) {
                // Got intent with extra resource ID. Play from local resource
                // by loading into objPlayer object
                int audioID = intent.getExtras().getInt("audioResource");
                objPlayer = MediaPlayer.create(this, audioID);
                objPlayer.start();
                Log.d(TAG, "SoundPlayerService playing local media");
            } else if (intent.hasExtra("url")) {
                // Got intent with url. Stream from remote source
                String filePath = intent.getExtras().getString("url");
                objPlayer = new MediaPlayer();
                // Set type to stream from from web media
                objPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    objPlayer.setDataSource(filePath);
                    // Prepared off the main thread; playback starts once the stream is ready. A
                    // stream that fails to prepare ends in the completion listener below.
                    objPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    objPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    stopSelf();
                }
                Log.d(TAG, "SoundPlayerService streaming media from " + filePath);
            }


            // Completion stops the service, whose onDestroy releases the player.
            objPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopSelf();
                }
            });
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Not a Service lifecycle callback; it runs only when called explicitly.
     */
    public void onStop() {
        objPlayer.stop();
        objPlayer.release();
    }

    @Override
    public void onDestroy() {

        // Only a looping player is stopped explicitly; release() also ends playback.
        if (objPlayer.isLooping()) {
            objPlayer.stop();
        }
        objPlayer.release();

        super.onDestroy();
    }
}
