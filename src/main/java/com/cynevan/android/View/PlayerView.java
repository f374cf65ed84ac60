/*
 * A floating audio player. The constructor puts the floater widget into PLAYING, then downloads
 * the remote track named by a player link, opens a local file, or shows an error toast, logging an
 * analytics event for the path taken. play() prepares the MediaPlayer from the file, and
 * updateView drives start, pause and a 100 ms handler loop that moves the seek bar and elapsed
 * time. On completion or failure the widget goes back to DEFAULT and the view removes itself from
 * the window; detaching releases the player and stops the loop.
 */
package com.cynevan.android.View;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.cynevan.android.Manager.AnalyticsTrackers;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.R;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Util.Utilities;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "TAC/PlayerView";
    private WindowManager windowManager;

    private enum PlayerState {
        LOADING, PLAYING, SEEKING, PAUSED, STOPPED
    }

    private Utilities util = Utilities.getInstance();

    private TextView durationText;
    private Button playBtn;
    private SeekBar seekBar;

    /**
     * One player per view, released on detach, so a detached view cannot play again.
     */
    final MediaPlayer mPlayer = new MediaPlayer();
    final Handler handler = new Handler();

    private Runnable progressUpdater;
    private final Tracker mTracker;

    public PlayerView(Context context, String audio, String playerUrl) {
        super(context);
        mTracker = AnalyticsTrackers.getInstance(context).getDefaultTracker();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        FloaterService.floaterWidgetView.setState(FloaterWidgetState.PLAYING);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_player, this, true);

        durationText = (TextView) findViewById(R.id.duration_text);
        playBtn = (Button) findViewById(R.id.play_btn);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(this);

        // A playing player is paused; anything else goes to PLAYING, which also starts the player
        // and the progress loop.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        updateView(PlayerState.PAUSED);
                    } else {
                        updateView(PlayerState.PLAYING);
                    }
                }
            }
        });
        // When both a link and a local path are given, the link wins.
        if (playerUrl != null) {
            downloadAndPlay(util.getFilePathFromPlayerUrl(playerUrl));
            mTracker.send(new HitBuilders.EventBuilder().setCategory("PlayerView_State").setAction("StartRemote").build());
        } else if (audio != null) {
            try {
                play(new File(audio));
                mTracker.send(new HitBuilders.EventBuilder().setCategory("PlayerView_State").setAction("StartLocal").build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            util.notifyToast("Error opening this recording.", context);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("PlayerView_State").setAction("ErrorPlaying").build());
        }
    }

    /**
     * The loading panel stays visible until playback starts; the response handler saves the
     * response to a file and hands it to play().
     */
    private void downloadAndPlay(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        updateView(PlayerState.LOADING);
        client.get(url, new FileAsyncHttpResponseHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    play(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.d(TAG, "Fatal error!" + statusCode);
                util.notifyToast(R.string.error_playing_voice_note, PlayerView.this.getContext());
                // On API 19+ the view is removed only when attached, because removing a view the
                // window manager does not hold throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (isAttachedToWindow()) {
                        windowManager.removeView(PlayerView.this);
                    }
                } else {
                    windowManager.removeView(PlayerView.this);
                }
                FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
            }
        });
    }

    private void play(File file) throws IOException {
        // The player keeps its own copy of the descriptor, so the stream is closed once it is set.
        final FileInputStream fileInputStream = new FileInputStream(file);
        FileDescriptor fd = fileInputStream.getFD();
        // Each run sets the seek bar in milliseconds and the label in whole seconds, so 65,400 ms
        // shows "1:05", then reposts itself; only removeCallbacks ends the loop.
        progressUpdater = new Runnable() {
            public void run() {
                seekBar.setProgress(mPlayer.getCurrentPosition());
                durationText.setText(util.durationToDisplay(mPlayer.getCurrentPosition() / 1000));
                handler.postDelayed(this, 100);
            }
        };
        // The stream type must be set before prepare().
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(fd);
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // As when a download fails; the view leaves the window as soon as it is on it.
            util.notifyToast(R.string.error_playing_voice_note, getContext());
            FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
            post(new Runnable() {
                public void run() {
                    windowManager.removeView(PlayerView.this);
                }
            });
        } finally {
            fileInputStream.close();
        }
        // Playback starts from this listener: it sets the label to the full length and the seek
        // bar's range to the duration in milliseconds, then calls updateView(PLAYING).
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                durationText.setText(util.durationToDisplay(mp.getDuration() / 1000));
                seekBar.setMax(mp.getDuration());
                updateView(PlayerState.PLAYING);
            }
        });
        // Closing the stream again has no effect; STOPPED pauses and drops the progress loop, and
        // removing the view triggers onDetachedFromWindow, which releases the player.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                try {
                    fileInputStream.close();
                    updateView(PlayerState.STOPPED);
                    FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
                    windowManager.removeView(PlayerView.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Neither pauses nor removes the view; it starts the player if idle and jumps to the track's
     * end, leaving close-down to the completion listener set in play().
     */
    public void stop() {
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
        mPlayer.seekTo(mPlayer.getDuration());
    }

    /**
     * Position changes are not applied while dragging; the seek happens on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Pausing and dropping the progress loop keeps it from pulling the thumb back while the user
     * drags.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "stopped at " + mPlayer.getCurrentPosition());
        updateView(PlayerState.SEEKING);
    }

    /**
     * The progress is in milliseconds because the seek bar's max is the duration, so it goes
     * straight to seekTo; playback then resumes even if it was paused before the drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "progress: " + seekBar.getProgress());
        mPlayer.seekTo(seekBar.getProgress());
        updateView(PlayerState.PLAYING);
    }

    /**
     * STOPPED zeroes the seek bar and falls through to the pause steps shared by PAUSED and
     * SEEKING; LOADING only shows the panel.
     */
    private void updateView(PlayerState state) {
        switch (state) {
            case LOADING:
                findViewById(R.id.loading_panel).setVisibility(VISIBLE);
                break;
            case PLAYING:
                findViewById(R.id.loading_panel).setVisibility(GONE);
                mPlayer.start();
                handler.postDelayed(progressUpdater, 100);
                playBtn.setBackgroundResource(R.drawable.pause_button);
                break;
            case STOPPED:
                seekBar.setProgress(0);
            case PAUSED:
            case SEEKING:
                mPlayer.pause();
                handler.removeCallbacks(progressUpdater);
                playBtn.setBackgroundResource(R.drawable.play_button);
                break;
        }
    }

    /**
     * The progress loop is removed so it never reads a released player.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow : Releasing player view.");
        mPlayer.reset();
        mPlayer.release();
        handler.removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }
}
