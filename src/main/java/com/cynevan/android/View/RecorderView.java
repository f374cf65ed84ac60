/*
 * Shows a floating recording panel that records microphone audio to a timestamped file as soon as
 * it is built, then uploads or deletes that file. The constructor inflates the layout, wires the
 * cancel and save buttons to stopRecording and calls startRecording. startRecording prepares a
 * MediaRecorder, plays a start beep and delays the real start by the beep's length. The status
 * read and written through RecorderStatus gates the buttons, the one-second timer loop and
 * stopRecording, and it becomes RECORDING only once the recorder has started. Removing the view
 * from the window runs onDetachedFromWindow, which cancels a live recording or releases a recorder
 * that never started.
 */
package com.cynevan.android.View;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynevan.android.Manager.AnalyticsTrackers;
import com.cynevan.android.Manager.TACRestClient;
import com.cynevan.android.Model.AudioNotification;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.R;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Util.Utilities;

import java.io.File;
import java.io.IOException;

public class RecorderView extends LinearLayout {
    private static final String TAG = "TAC/RecorderView";
    /**
     * Set when recorder.start runs and reset to 0 after a stop; drives the timer text, the note
     * length and the 300 ms minimum in stopRecording.
     */
    private long recordingStartTime;
    /**
     * Output path of the current recording, kept so a cancel or an early detach can delete the
     * file.
     */
    private String mLastRecordedFilePath;

    public static final Utilities util = Utilities.getInstance();
    private MediaRecorder  recorder;
    /**
     * Kept as a field so onDetachedFromWindow can drop the delayed start it holds.
     */
    private final Handler handlerPlayAsync = new Handler();
    private final Tracker mTracker;

    private final WindowManager windowManager;
    private TACRestClient tacRestClient;

    /**
     * Replaced on each startRecording; getRecordingFilename fills timestamp and path,
     * stopRecording fills length, and uploadRecording sends it.
     */
    VoiceNote voiceNote;

    public RecorderView(Context context) {
        super(context);
        mTracker = AnalyticsTrackers.getInstance(context).getDefaultTracker();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        tacRestClient =  TACRestClient.getInstance(this.getContext().getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_recorder, this, true);


        ImageButton cancelRecordingBtn = (ImageButton) findViewById(R.id.cancelRecordingBtn);
        ImageButton saveRecordingBtn = (ImageButton) findViewById(R.id.saveRecordingBtn);

        ImageView blinkerView = (ImageView) findViewById(R.id.blinker);
        Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        blinkerView.startAnimation(blinkAnimation);

        cancelRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during the start beep are ignored, because the status is not RECORDING
                // until the recorder has actually started.
                if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING)
                    stopRecording(false);
            }
        });

        saveRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING)
                    stopRecording(true);
            }
        });
        // Recording begins as soon as the view is constructed.
        startRecording();
    }

    /**
     * Builds the output path in the app's external files directory, falling back to internal
     * storage when that is null. A timestamp of 123456 gives ".../123456", with no extension. It
     * also writes voiceNote's timestamp and path, so voiceNote must already exist, as
     * startRecording ensures.
     */
    private String getRecordingFilename() {
        File nomediaFile = null;
        File filesDir = getContext().getExternalFilesDir(null);
        if (filesDir != null && !filesDir.exists()) {
            filesDir.mkdirs();
        }

        if (filesDir != null) {
            nomediaFile = new File(filesDir.getPath() + "/", ".nomedia");
        }

        // A .nomedia file keeps media scanners out of this directory; a failure to create it is
        // only logged and recording goes on.
        if(nomediaFile != null && ! nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
                Log.d(TAG, "Creating .nomedia file in " + nomediaFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "No media creation exception.");
                e.printStackTrace();
            }
        }
        voiceNote.timestamp = System.currentTimeMillis();

        if (filesDir != null) {
            voiceNote.path = filesDir.getAbsolutePath() + "/" + voiceNote.timestamp;
        } else {
            voiceNote.path = getContext().getFilesDir().getPath() + "/" + voiceNote.timestamp;
        }

        mLastRecordedFilePath = voiceNote.path;
        return mLastRecordedFilePath;
    }

    public void startRecording() {
        //Start recording
        voiceNote = new VoiceNote();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Recording")
                .setAction("Start")
                .build());

        // The widget shows RECORDING during the start beep, before the status itself changes.
        FloaterService.floaterWidgetView.setState(FloaterWidgetState.RECORDING);
        recorder = new MediaRecorder();
        recorder.reset();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        recorder.setOutputFile(getRecordingFilename());

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "what = "+ what + " ; extra = " + extra );
            }
        });

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.i(TAG, "what = "+ what + " ; extra = " + extra );
            }
        });

        final Handler handlerUpdateTimerText = new Handler();

        // Reschedules itself every second while the status is RECORDING and stops by itself once
        // the status changes.
        final Runnable updateTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimerText();
                if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING) {
                    handlerUpdateTimerText.postDelayed(this, 1000);
                }
            }
        };

        try {
            recorder.prepare();

            // The beep's duration in milliseconds becomes the delay before the recorder starts.
            int notificationSoundDuration = util.getSoundResourceDuration(getContext(), R.raw.start);
            Runnable playAsync = new Runnable() {
                @Override
                public void run() {
                    // Starting here, after the beep, keeps the beep out of the recording.
                    recorder.start();
                    recordingStartTime = System.currentTimeMillis();
                    RecorderStatus.setRecorderStatus(RecorderStatus.RECORDING);
                    handlerUpdateTimerText.postDelayed(updateTimerRunnable, 1000);
                    Log.i(TAG, "Recording started!");
                }
            };

            AudioNotification.playAudio(AudioNotification.START, getContext()); // Plays start recording beep sound


            // Start recording only after the start sound has finished playing
            handlerPlayAsync.postDelayed(playAsync, notificationSoundDuration);

        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // Not prepared: the view leaves the window as soon as it is on it, and
            // onDetachedFromWindow releases the recorder.
            post(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(RecorderView.this);
                }
            });
        }
    }

    public void stopRecording(boolean save) {
        // Stops only after at least 300 ms of recording: a stop 250 ms after the start logs and
        // does nothing, while one at 300 ms goes ahead.
        if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING && (System.currentTimeMillis() - recordingStartTime) >= 300) {
            AudioNotification.playAudio(AudioNotification.STOP, getContext()); // Plays stop recording beep sound
            // Runs while the status is still RECORDING, so it shows the final elapsed time rather
            // than 0:00.
            updateTimerText();
            // Set before removeView so onDetachedFromWindow does not stop again; clearing recorder
            // below likewise skips its release branch.
            RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);
            if(recorder != null){
                // Length in milliseconds: a start at 10000 and a stop at 12500 give 2500.
                voiceNote.length = System.currentTimeMillis() - recordingStartTime;
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
                recordingStartTime = 0;
            }
            // Removing the view triggers onDetachedFromWindow.
            windowManager.removeView(this);
            Log.i(TAG, "Recording stopped");
            if (save) {
                Log.d(TAG, "Uploading ...");
                uploadRecording();
                Log.d(TAG, "Recording saved!");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Recording")
                        .setAction("Upload")
                        .build());
            } else {
                // Cancel deletes the file just recorded and returns the floating widget to its
                // default state.
                File file = new File(mLastRecordedFilePath);
                file.delete();
                FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
                Log.d(TAG, "Recording canceled & file " + mLastRecordedFilePath + " deleted.");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Recording")
                        .setAction("Cancel")
                        .build());
            }
        }
        else {
            Log.d(TAG, "Can't stop recording yet");
        }
    }

    /**
     * Passes the filled-in voiceNote to the REST client.
     */
    public void uploadRecording(){
        tacRestClient.uploadRecording(voiceNote);
    }

    private void updateTimerText() {
        TextView timerText = (TextView) findViewById(R.id.timerText);
        String timerTextToDisplay = "0:00";
        if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING) {
            // Integer division truncates, so 65999 ms shows as 65 seconds.
            int durationSec = (int) ((System.currentTimeMillis() - recordingStartTime) / 1000L);
            timerTextToDisplay = util.durationToDisplay(durationSec);
        }
        timerText.setText(timerTextToDisplay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // If we have not already stopped recording, do it now.
        if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING) {
            stopRecording(false);
        }
        // Still held when the view leaves during the start beep or within 300 ms of the start,
        // where stopRecording does nothing: the start is dropped and the recording cancelled.
        if (recorder != null) {
            // Drops the pending start runnable, so recorder.start never runs on a released
            // recorder.
            handlerPlayAsync.removeCallbacksAndMessages(null);
            recorder.release();
            recorder = null;
            new File(mLastRecordedFilePath).delete();
            RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);
            FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
        }
        if (RecorderStatus.getRecorderStatus() == RecorderStatus.UPLOADING) {
            Log.d(TAG, "Please wait while we upload ...");
        } else {
            super.onDetachedFromWindow();
        }
    }


}
