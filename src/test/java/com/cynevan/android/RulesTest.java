/*
 * Robolectric tests of the app's rules, branches and error paths: the note database, the user id,
 * the Utilities helpers, the floater, recorder and player windows, uploads and streamed playback.
 * JUnit builds a new RulesTest for each test, so each test gets its own AppHost from the rule
 * field and starts from that host's state. Most tests call host.launch() before they act and check
 * results through the host's window list, widget state and service lookups. Timing is driven by
 * host.advance and host.pump, not by real waiting.
 */
package com.cynevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynevan.android.Manager.Config;
import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Service.SoundPlayerService;
import com.cynevan.android.Util.Utilities;
import com.cynevan.android.View.PlayerView;
import com.cynevan.android.View.RecorderView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Every test reaches the app through this rule: the app context, the local voice-notes server,
     * launching, clicks, touches and clock control.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Two notes, at timestamps 1000 and 2000, are stored; then the first is changed and stored
     * again. The same id must come back and the count must stay 2, so the second store updates the
     * row and does not add one. The cursor must list 2000 before 1000.
     */
    @Test
    public void databaseUpdatesByTimestampListsNewestFirstAndReportsUnknownRemoval() {
        VoiceNotesDatabaseHandler db = VoiceNotesDatabaseHandler.getInstance(host.app);
        VoiceNote first = new VoiceNote(0, 1000, 1, "a", null, false);
        long id = db.addOrUpdateVoiceNote(first);
        db.addOrUpdateVoiceNote(new VoiceNote(0, 2000, 1, "b", null, false));
        first.uploaded = true;
        first.url = "u";
        assertEquals(id, db.addOrUpdateVoiceNote(first));
        Cursor notes = db.getAllVoiceNotesCursor();
        assertEquals(2, notes.getCount());
        assertEquals(2000, new VoiceNote(notes).timestamp);
        notes.moveToNext();
        assertTrue(new VoiceNote(notes).uploaded);
        // An id five past the stored one must report false. The real id reports true.
        assertFalse(db.removeVoiceNote((int) id + 5));
        assertTrue(db.removeVoiceNote((int) id));
    }

    @Test
    public void userIdIsMadeOnceThenKept() {
        // Two calls on the same context must give the same id.
        String userId = Config.getInstance().getUserID(host.app);
        assertEquals(userId, Config.getInstance().getUserID(host.app));
    }

    @Test
    public void utilitiesFormatDurationsFindUploadsAndMeasureNearness() {
        Utilities util = Utilities.getInstance();
        // 125 s is 2 min 5 s, so "2:05". Seconds keep two digits ("0:09"), and a negative duration
        // shows as "0:00".
        assertEquals("2:05", util.durationToDisplay(125));
        assertEquals("0:09", util.durationToDisplay(9));
        assertEquals("0:00", util.durationToDisplay(-3));
        // The last segment, after "/p/", is put on the local server's "/uploads/" path. A URL with
        // no "/p/" must give null.
        assertEquals(host.server.getBaseUrl() + "/uploads/a1", util.getFilePathFromPlayerUrl("http://h/p/x/p/a1"));
        assertNull(util.getFilePathFromPlayerUrl("http://h/q/a1"));
        host.launch();
        View widget = new View(host.app);
        View box = new View(host.app);
        host.activity.get().addContentView(widget, new ViewGroup.LayoutParams(10, 10));
        host.activity.get().addContentView(box, new ViewGroup.LayoutParams(10, 10));
        // The box is moved 40 px on both axes from the widget. The assertions put the limit
        // between 40 and 41: a threshold of 41 counts as approaching and 40 does not.
        box.setTranslationX(40);
        box.setTranslationY(40);
        assertTrue(util.isApproaching(widget, box, 41));
        assertFalse(util.isApproaching(widget, box, 40));
    }

    @Test
    public void launchDoesNotStartARunningFloater() {
        // A FloaterService is listed as running in the shadow ActivityManager. Launch must then
        // start neither the service nor a widget.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, FloaterService.class);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        host.launch();
        assertNull(host.service(FloaterService.class));
        assertNull(host.widget());
    }

    @Test
    public void recorderIgnoresStopBeforeRecordingAndWithin300ms() throws Exception {
        host.launch();
        host.tap(host.widget());
        RecorderView recorder = host.window(RecorderView.class);
        // A cancel before recording has begun must leave the recorder window open.
        recorder.findViewById(R.id.cancelRecordingBtn).performClick();
        assertTrue(host.windowViews().contains(recorder));
        // The clock moves in 10 ms steps, so the save below lands at most about 10 ms after
        // RECORDING starts. That is well inside the 300 ms in which a stop is ignored.
        while (RecorderStatus.getRecorderStatus() != RecorderStatus.RECORDING) {
            host.advance(10);
        }
        host.click(recorder, R.id.saveRecordingBtn);
        assertTrue(host.windowViews().contains(recorder));
        assertEquals(RecorderStatus.RECORDING, RecorderStatus.getRecorderStatus());
    }

    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * The shadow makes every MediaRecorder.prepare fail, as the real call can fail with
         * IllegalStateException.
         */
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("microphone busy");
        }
    }

    /**
     * The annotation is fully qualified because the imported Config is the app's own class. The
     * shadow applies to this test only.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = BusyMicrophone.class)
    public void recorderThatCannotBePreparedIsReleasedAndLeaves() {
        host.launch();
        host.tap(host.widget());
        RecorderView recorder = host.window(RecorderView.class);
        // The shadow of the view's private recorder is taken before pumping, so the failed prepare
        // is handled after it is in hand. The test then expects it released, the window gone and
        // the widget back to DEFAULT.
        ShadowMediaRecorder mediaRecorder = Shadow.extract(ReflectionHelpers.getField(recorder, "recorder"));
        host.pump();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
        assertFalse(host.windowViews().contains(recorder));
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
    }

    @Test
    public void floaterEndingWhileRecordingCancelsTheRecording() throws Exception {
        host.launch();
        RecorderView recorder = host.record();
        // The note's path is read through reflection, and a file is written there. Its deletion
        // then shows that the recording was cancelled when the service stopped.
        String path = ReflectionHelpers.<VoiceNote>getField(recorder, "voiceNote").path;
        AppHost.writeRecording(path);
        host.service(FloaterService.class).stopSelf();
        host.pump();
        assertFalse(new File(path).exists());
        assertFalse(host.windowViews().contains(recorder));
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
    }

    @Test
    public void uploadAnswerWithoutPlayerUrlKeepsTheNoteNotUploaded() throws Exception {
        // Port 0 lets the system pick a free loopback port. The handler answers 200 with "{}": two
        // bytes, matching the declared length and carrying no player_url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload_audio", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        // The test points the voicenotes.appHost property at this server for the upload. The
        // finally block stops the server even when the await fails.
        System.setProperty("voicenotes.appHost", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            host.storeNote(false, null);
            host.launch();
            host.click(host.row(0), R.id.retry_upload_button);
            host.await(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            server.stop(0);
        }
        // A failed upload must leave the clipboard empty, keep the note not uploaded, and return
        // recorder and widget to DEFAULT.
        assertNull(host.clipboard());
        assertFalse(new VoiceNote(host.notes()).uploaded);
        assertEquals(RecorderStatus.DEFAULT, RecorderStatus.getRecorderStatus());
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
    }

    @Test
    public void touchingTheWidgetEndsPlayback() throws Exception {
        host.storeNote(false, null);
        host.launch();
        host.click(host.row(0), R.id.play_button);
        PlayerView player = host.window(PlayerView.class);
        // A touch down at (10, 10) on the widget, plus 50 ms, must close the player window.
        host.touch(host.widget(), MotionEvent.ACTION_DOWN, 10, 10);
        host.advance(50);
        assertFalse(host.windowViews().contains(player));
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
    }

    @Test
    public void failedDownloadRemovesThePlayer() throws Exception {
        // With the local file deleted, playback needs the server copy. No upload has id "404", so
        // the server's /uploads/404 answers 404, and the test expects the player gone and the
        // error toast shown.
        VoiceNote note = host.storeNote(true, host.server.getBaseUrl() + "/p/404");
        new File(note.path).delete();
        host.launch();
        host.click(host.row(0), R.id.play_button);
        host.await(() -> host.window(PlayerView.class) == null);
        assertEquals(host.app.getString(R.string.error_playing_voice_note), ShadowToast.getTextOfLatestToast());
        assertEquals(FloaterWidgetState.DEFAULT, host.widget().getState());
    }

    @Test
    public void soundStreamedFromUrlPlaysAndStopsItself() throws Exception {
        String url = host.server.getBaseUrl() + "/uploads/1";
        // A slow stream, ready 500 ms after it is asked for: the main thread is not held meanwhile.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.FILE_LENGTH_MS, 500));
        long asked = SystemClock.uptimeMillis();
        host.app.startService(new Intent(host.app, SoundPlayerService.class).putExtra("url", url));
        host.pump();
        assertTrue(SystemClock.uptimeMillis() - asked < 500);
        // Advancing 500 ms lets the delayed preparation finish. The player must then be playing
        // the URL as given.
        host.advance(500);
        MediaPlayer player = host.cuePlayer();
        assertTrue(player.isPlaying());
        assertEquals(url, ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
        // 50 ms past the end of the audio, the service must have stopped itself.
        host.advance(AppHost.FILE_LENGTH_MS + 50);
        assertNull(host.service(SoundPlayerService.class));

        // The same URL now throws IOException when it is set as the data source. The service must
        // then end rather than stay running.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        host.app.startService(new Intent(host.app, SoundPlayerService.class).putExtra("url", url));
        host.pump();
        assertNull(host.service(SoundPlayerService.class));
    }
}
