/*
 * Each test prepares or launches the app through the AppHost rule and drives it with synthetic
 * touches, clicks and service starts. It lets the main looper and the app's services run with
 * pump, advance or await. It then checks what a user or the server would see: window views, the
 * database, files, the clipboard, toasts, dialogs and the media shadows. Tests share no state,
 * since the rule resets the app's singletons and starts a new server for each test; tests that
 * need the server's answers use await, which fails after ten seconds.
 */
package com.cynevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynevan.android.Adapter.VoiceNoteAdapter;
import com.cynevan.android.Fragment.VoiceNoteFragment;
import com.cynevan.android.Manager.Config;
import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Service.SoundPlayerService;
import com.cynevan.android.View.FloaterWidgetView;
import com.cynevan.android.View.PlayerView;
import com.cynevan.android.View.RecorderView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job in shared/JOBS.md, through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A new rule per test: before each test it nulls the static singletons, resets the recorder
     * status and points the app's hosts at a server on a free loopback port; after each test the
     * server stops.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launchShowsListAndWidget() {
        host.launch();
        assertTrue(host.list().getAdapter() instanceof VoiceNoteAdapter);
        assertNotNull(host.service(FloaterService.class));
        assertTrue(host.widget().isAttachedToWindow());
        // The widget's first place is (-8 dp, 200 dp), converted to pixels for the test display,
        // and its on-screen location must match both coordinates.
        Point initial = new Point(Config.util.toPx(-8, host.app), Config.util.toPx(200, host.app));
        assertEquals(initial.x, AppHost.location(host.widget())[0]);
        assertEquals(initial.y, AppHost.location(host.widget())[1]);
        // Launch must have stored a generated user id under the key userID; the empty default
        // would fail the check.
        String userId = host.app.getSharedPreferences(Config.PREFS_NAME, 0).getString("userID", "");
        assertFalse(userId.isEmpty());
        // The first line logged under this tag must contain that same id, and the other tag must
        // have logged something.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.contains(userId));
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
    }

    @Test
    public void dragFollowsFingerSnapsRightAndIsSavedForNextStart() throws Exception {
        host.launch();
        FloaterWidgetView widget = host.widget();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        int left = params.x;
        host.touch(widget, MotionEvent.ACTION_DOWN, 10, 10);
        // Raw moves are measured from the down point: (10,10) to (260,60) is 250 px right and 50
        // px down, and the params follow at once, before any pump.
        host.touch(widget, MotionEvent.ACTION_MOVE, 260, 60);
        assertEquals(left + 250, params.x);
        assertEquals(Config.util.toPx(200, host.app) + 50, params.y);
        // After release and a pump the widget snaps to the right: x = screen width − 52 dp − left,
        // which mirrors its start. y keeps the dragged 200 dp + 50.
        host.touch(widget, MotionEvent.ACTION_UP, 260, 60);
        host.pump();
        int right = host.app.getResources().getDisplayMetrics().widthPixels - Config.util.toPx(52, host.app) - left;
        assertEquals(right, params.x);
        assertEquals(FloaterWidgetState.DEFAULT, widget.getState());
        // Dragging 160 px left from there and releasing snaps it back to left, with no pump in
        // between.
        host.touch(widget, MotionEvent.ACTION_DOWN, 260, 60);
        host.touch(widget, MotionEvent.ACTION_MOVE, 100, 60);
        host.touch(widget, MotionEvent.ACTION_UP, 100, 60);
        assertEquals(left, params.x);
        // A last drag 200 px to the right leaves it snapped right again, and that is the place
        // that gets saved.
        host.touch(widget, MotionEvent.ACTION_DOWN, 100, 60);
        host.touch(widget, MotionEvent.ACTION_MOVE, 300, 60);
        host.touch(widget, MotionEvent.ACTION_UP, 300, 60);
        host.pump();

        // Destroying the activity and stopping the service, with a pump to destroy it, takes the
        // widget off the window.
        host.activity.destroy();
        host.service(FloaterService.class).stopSelf();
        host.pump();
        assertNull(host.widget());
        // The new launch reads the saved place: right for x, and 200 dp + 50 for y, which no later
        // drag changed.
        host.launch();
        assertEquals(right, ((WindowManager.LayoutParams) host.widget().getLayoutParams()).x);
        assertEquals(Config.util.toPx(200, host.app) + 50, ((WindowManager.LayoutParams) host.widget().getLayoutParams()).y);
    }

    @Test
    public void dragOntoDismissBoxStopsTheService() {
        host.launch();
        FloaterWidgetView widget = host.widget();
        // Pressing at raw (0,0) and pumping brings up the dismiss box as the newest window view.
        host.touch(widget, MotionEvent.ACTION_DOWN, 0, 0);
        host.pump();
        ImageView box = (ImageView) host.windowViews().get(host.windowViews().size() - 1);
        int boxSize = box.getWidth();
        int[] target = AppHost.location(box);
        int[] start = AppHost.location(widget);
        // Each move goes by the offset from the widget to the box, so the widget lands on the box.
        // The move is sent twice, with a pump after each, before the box's growth and the haptic
        // pulse are checked.
        for (int i = 0; i < 2; i++) {
            host.touch(widget, MotionEvent.ACTION_MOVE, target[0] - start[0], target[1] - start[1]);
            host.pump();
        }
        assertTrue(box.getWidth() > boxSize);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(widget).lastHapticFeedbackPerformed());
        // Releasing over the box stops FloaterService, which pump then destroys, and both the
        // widget and the box leave the window.
        host.touch(widget, MotionEvent.ACTION_UP, target[0] - start[0], target[1] - start[1]);
        host.pump();
        assertNull(host.service(FloaterService.class));
        assertFalse(host.windowViews().contains(widget));
        assertFalse(host.windowViews().contains(box));
    }

    @Test
    public void tapRecordsAfterTheStartCue() throws Exception {
        host.launch();
        // No pump yet: the overlay and the RECORDING state come at once, but the recorder is only
        // prepared and the status is still DEFAULT. Recording waits for the start cue, whose
        // service start is still queued, so peek sees it unconsumed.
        host.tap(host.widget());
        RecorderView recorder = host.window(RecorderView.class);
        assertNotNull(recorder);
        assertEquals(FloaterWidgetState.RECORDING, host.widget().getState());
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
        ShadowMediaRecorder mediaRecorder = Shadow.extract(ReflectionHelpers.getField(recorder, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, mediaRecorder.getState());
        Intent cue = shadowOf(host.app).peekNextStartedService();
        assertEquals(R.raw.start, cue.getIntExtra("audioResource", 0));
        // Within 300 ms recording has begun, into a file in the external files directory whose
        // name is only digits.
        host.advance(300);
        assertEquals(RecorderStatus.RECORDING, RecorderStatus.getRecorderStatus());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder.getState());
        assertEquals(host.app.getExternalFilesDir(null), new File(mediaRecorder.getOutputPath()).getParentFile());
        assertTrue(new File(mediaRecorder.getOutputPath()).getName().matches("\\d+"));
        // Recording began somewhere in the first 300 ms, so about 2000 to 2300 ms have been
        // recorded, and the timer shows whole seconds: 0:02.
        host.advance(2000);
        assertEquals("0:02", ((TextView) recorder.findViewById(R.id.timerText)).getText().toString());
    }

    @Test
    public void cancelStopsAndDeletesTheRecording() throws Exception {
        host.launch();
        // record() taps and then waits 700 ms, so this recorder is already recording.
        RecorderView recorder = host.record();
        ShadowMediaRecorder mediaRecorder = Shadow.extract(ReflectionHelpers.getField(recorder, "recorder"));
        String path = ReflectionHelpers.<VoiceNote>getField(recorder, "voiceNote").path;
        // The recorder under test writes nothing, so a file is put at the note's path to show that
        // cancel deletes it.
        AppHost.writeRecording(path);
        host.click(recorder, R.id.cancelRecordingBtn);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
        assertFalse(new File(path).exists());
        assertNull(host.window(RecorderView.class));
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
        assertEquals(R.raw.stop, shadowOf(host.cuePlayer()).getSourceResId());
        assertEquals(0, host.notes().getCount());

        // The overlay leaves the window during the start cue: the recorder is released, never started.
        host.tap(host.widget());
        RecorderView early = host.window(RecorderView.class);
        ShadowMediaRecorder earlyRecorder = Shadow.extract(ReflectionHelpers.getField(early, "recorder"));
        ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).removeView(early);
        host.advance(400);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, earlyRecorder.getState());
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
    }

    @Test
    public void saveUploadsCopiesTheLinkAndStoresTheNote() throws Exception {
        host.launch();
        RecorderView recorder = host.record();
        // These bytes are what the server must receive for the note.
        byte[] recording = AppHost.writeRecording(ReflectionHelpers.<VoiceNote>getField(recorder, "voiceNote").path);
        // performClick without pump, so UPLOADING is seen before the upload's answer arrives.
        recorder.findViewById(R.id.saveRecordingBtn).performClick();
        assertEquals(FloaterWidgetState.UPLOADING, host.widget().getState());
        // The link reaching the clipboard marks the end of the upload.
        host.await(() -> host.clipboard() != null);
        Cursor notes = host.notes();
        assertEquals(1, notes.getCount());
        VoiceNote note = new VoiceNote(notes);
        assertTrue(note.uploaded);
        assertTrue(note.url.startsWith(host.server.getBaseUrl() + "/p/"));
        assertEquals(note.url + " (voice note)", host.clipboard());
        Map<String, byte[]> uploads = ReflectionHelpers.getField(host.server, "uploads");
        // The server keys uploads by the link's last path segment: for a link ending /p/abc the
        // key is abc, and its bytes must equal the recording.
        assertArrayEquals(recording, uploads.get(note.url.substring(note.url.lastIndexOf('/') + 1)));
        assertEquals(host.app.getString(R.string.voice_note_copied), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.list().getAdapter().getCount());
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
    }

    @Test
    public void failedUploadOffersRetryAndCancelKeepsTheNote() throws Exception {
        host.launch();
        host.click(host.record(), R.id.saveRecordingBtn); // no file written: the server refuses it
        host.await(() -> RecorderStatus.getRecorderStatus() == RecorderStatus.ERROR);
        assertEquals(R.raw.error, shadowOf(host.cuePlayer()).getSourceResId());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries. With still no file the upload fails again, and a new dialog
        // replaces the first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertFalse(dialog.isShowing());
        // The negative button gives up: a toast shows, and the note stays stored as not uploaded
        // and stays in the list.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertEquals(host.app.getString(R.string.uploading_canceled), ShadowToast.getTextOfLatestToast());
        Cursor notes = host.notes();
        assertEquals(1, notes.getCount());
        assertFalse(new VoiceNote(notes).uploaded);
        assertEquals(1, host.list().getAdapter().getCount());
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
    }

    @Test
    public void rowsShowAgeDurationAndShareOrRetry() throws Exception {
        // A fresh note 2500 ms long, shown as 0:02, plus a second note 150 minutes old and 65000
        // ms long, shown as 2 hours ago and 1:05.
        host.storeNote(false, null);
        VoiceNote older = new VoiceNote(0, System.currentTimeMillis() - 150 * 60 * 1000, 65000, "gone", "http://x/p/1", true);
        VoiceNotesDatabaseHandler.getInstance(host.app).addOrUpdateVoiceNote(older);
        host.launch();
        // Row 0 holds the second-stored note (uploaded: share shown, retry gone); row 1 holds the
        // first (not uploaded: the reverse).
        View uploaded = host.row(0);
        assertEquals("2 hours ago", AppHost.text(uploaded, R.id.timeago_text));
        assertEquals("1:05", AppHost.text(uploaded, R.id.duration_text));
        assertEquals(View.VISIBLE, uploaded.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.GONE, uploaded.findViewById(R.id.retry_upload_button).getVisibility());
        View notUploaded = host.row(1);
        assertEquals("0:02", AppHost.text(notUploaded, R.id.duration_text));
        assertEquals(View.GONE, notUploaded.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.VISIBLE, notUploaded.findViewById(R.id.retry_upload_button).getVisibility());
        // More notes than the list cursor's first window holds, then the list reloads.
        VoiceNotesDatabaseHandler.getInstance(host.app).getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL"
                + " SELECT i + 1 FROM n WHERE i < 9000) INSERT INTO voice_notes (timestamp, length, uploaded, url, path)"
                + " SELECT i, 1000, 1, 'http://host/p/' || i, ? || i FROM n", new Object[]{host.app.getFilesDir() + "/"});
        // The inserted rows have timestamps 1 to 9000 and paths under the files directory. After
        // the reload there are 9002 rows and the first-stored note sits last, at 9001, so reading
        // it needs rows past the cursor's first window.
        VoiceNoteFragment.notifyDataChanged();
        assertEquals("0:02", AppHost.text(host.row(9001), R.id.duration_text));
    }

    @Test
    public void playLocalNoteInThePlayer() throws Exception {
        // The stored file plays as 3000 ms long, the length AppHost gives ShadowMediaPlayer.
        host.storeNote(false, null);
        host.launch();
        host.click(host.row(0), R.id.play_button);
        PlayerView player = host.window(PlayerView.class);
        assertEquals(FloaterWidgetState.PLAYING, host.widget().getState());
        MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
        assertTrue(media.isPlaying());
        // play_btn toggles playback: the first click pauses and the second resumes.
        host.click(player, R.id.play_btn);
        assertFalse(media.isPlaying());
        host.click(player, R.id.play_btn);
        assertTrue(media.isPlaying());
        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        // The seek bar's tracking callbacks are called by hand around setProgress, as a drag would
        // call them, and playback moves to 2000 ms.
        player.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        player.onStopTrackingTouch(seekBar);
        host.pump();
        assertEquals(2000, media.getCurrentPosition());
        // At about 2500 ms the duration text reads 0:02. Another 600 ms passes the 3000 ms end, so
        // the player leaves and the widget resets.
        host.advance(500);
        assertEquals("0:02", AppHost.text(player, R.id.duration_text));
        host.advance(600);
        assertFalse(host.windowViews().contains(player));
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());

        // A file the player cannot read: an error toast, and the player leaves.
        DataSource.setFileDescriptorTransform((fd, offset) -> "corrupt");
        ShadowMediaPlayer.addException(DataSource.toDataSource("corrupt"), new IOException("corrupt"));
        host.click(host.row(0), R.id.play_button);
        assertEquals(host.app.getString(R.string.error_playing_voice_note), ShadowToast.getTextOfLatestToast());
        assertNull(host.window(PlayerView.class));
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
    }

    @Test
    public void playRemoteNoteDownloadsIt() throws Exception {
        host.launch();
        // The note is uploaded first and its local file then removed, so playing it must fetch it
        // from the server.
        VoiceNote note = host.uploadedNote();
        byte[] recording = Files.readAllBytes(new File(note.path).toPath());
        new File(note.path).delete();
        host.click(host.row(0), R.id.play_button);
        PlayerView player = host.window(PlayerView.class);
        MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
        host.await(media::isPlaying);
        // Exactly one file lands in the cache directory, and it holds the uploaded bytes.
        File[] downloads = host.app.getCacheDir().listFiles();
        assertEquals(1, downloads.length);
        assertArrayEquals(recording, Files.readAllBytes(downloads[0].toPath()));
    }

    @Test
    public void shareCopiesTheLink() throws Exception {
        // An uploaded note with a known link: share copies it with the (voice note) suffix,
        // vibrates for 500 ms and shows a toast.
        host.storeNote(true, "http://host/p/7");
        host.launch();
        host.click(host.row(0), R.id.share_button);
        assertEquals("http://host/p/7 (voice note)", host.clipboard());
        ShadowVibrator vibrator = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(500, vibrator.getMilliseconds());
        assertEquals(host.app.getString(R.string.voice_note_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retryUploadsTheSameNote() throws Exception {
        // Retry uploads the stored note in place: still one row with the same timestamp, now
        // uploaded, and the row now offers share.
        VoiceNote note = host.storeNote(false, null);
        host.launch();
        host.click(host.row(0), R.id.retry_upload_button);
        host.await(() -> host.clipboard() != null);
        Cursor notes = host.notes();
        assertEquals(1, notes.getCount());
        VoiceNote stored = new VoiceNote(notes);
        assertEquals(note.timestamp, stored.timestamp);
        assertTrue(stored.uploaded);
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.share_button).getVisibility());
    }

    @Test
    public void deleteRemovesRowAndFile() throws Exception {
        // Delete removes the note from the database and from the list, and removes the file
        // storeNote wrote.
        VoiceNote note = host.storeNote(true, "http://host/p/7");
        host.launch();
        host.click(host.row(0), R.id.delete_button);
        assertEquals(0, host.notes().getCount());
        assertEquals(0, host.list().getAdapter().getCount());
        assertFalse(new File(note.path).exists());
    }

    @Test
    public void soundCuePlaysAndStopsItself() throws Exception {
        // The error cue is started directly, and pump creates and starts the service.
        host.app.startService(new Intent(host.app, SoundPlayerService.class).putExtra("audioResource", R.raw.error));
        host.pump();
        MediaPlayer player = host.cuePlayer();
        assertTrue(player.isPlaying());
        assertEquals(R.raw.error, shadowOf(player).getSourceResId());
        // The cue's length comes from its WAV header through AppHost. The service must still run
        // at 550 ms and be gone by 650 ms, once it has stopped itself after playback and pump has
        // destroyed it.
        host.advance(550);
        assertNotNull(host.service(SoundPlayerService.class));
        host.advance(100);
        assertNull(host.service(SoundPlayerService.class));
    }
}
