package com.cynevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListFragment;
import android.app.Service;
import android.content.Context;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevan.android.Manager.TACRestClient;
import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.Service.SoundPlayerService;
import com.cynevan.android.View.FloaterWidgetView;
import com.cynevan.android.View.RecorderView;

import example.voicenotes.VoiceNotesServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in running the app under Robolectric, as Android does it on a device: the
 * voice-notes server stand-in on loopback, media lengths for ShadowMediaPlayer, the launcher's
 * start of MainActivity, and the creation, start and stop of the services the app asks for.
 * A test holds it as a rule: it is set up before each test and the server stops after it.
 */
public class AppHost extends ExternalResource {

    /** The length a device would read from a recorded or downloaded file. */
    public static final int FILE_LENGTH_MS = 3000;

    public Application app;
    public VoiceNotesServer server;
    public ActivityController<MainActivity> activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new process starts without the app's singletons; Robolectric's sandbox keeps them.
        String[][] statics = {{"Manager.VoiceNotesDatabaseHandler", "sInstance"}, {"Manager.TACRestClient", "sInstance"},
                {"Manager.AnalyticsTrackers", "sInstance"}, {"Service.FloaterService", "floaterWidgetView"},
                {"Service.FloaterService", "recorderView"}, {"Service.FloaterService", "playerView"},
                {"View.FloaterWidgetView", "floaterWidgetState"}, {"Fragment.VoiceNoteFragment", "shownFragment"}};
        for (String[] field : statics) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "com.cynevan.android." + field[0]), field[1], null);
        }
        RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);
        // A device's clock has the date; Robolectric's starts near 1970, the app's wall clock not.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = new VoiceNotesServer(0);
        System.setProperty("voicenotes.appHost", server.getBaseUrl());
        System.setProperty("voicenotes.cdnHost", server.getBaseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public AppHost launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return this;
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        int length = FILE_LENGTH_MS;
        if (name.startsWith("android.resource://")) {
            // A cue's length, as its WAV header gives it: data bytes over bytes per second.
            int id = Integer.parseInt(name.substring(name.lastIndexOf('/') + 1));
            try (InputStream in = app.getResources().openRawResource(id)) {
                ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                length = (int) ((wav.capacity() - 44) * 1000L / wav.getInt(28));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new ShadowMediaPlayer.MediaInfo(length, 0);
    }

    /** Runs the main looper, then creates, starts and stops services the way Android does. */
    @SuppressWarnings("unchecked")
    public void pump() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>)
                            ReflectionHelpers.loadClass(getClass().getClassLoader(), name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                changed |= stop(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= stop(name);
                }
            }
        }
    }

    private boolean stop(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
        return service != null;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /**
     * Lets time pass, in steps that let services start and stop: on Android's clock and on the
     * wall clock, which the app reads through System.currentTimeMillis. The wall clock runs a
     * little ahead, so that a task due at a whole second never finds it just short of it.
     */
    public void advance(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 50) {
            long length = Math.min(50, millis - step);
            Thread.sleep(length * 6 / 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length));
            pump();
        }
    }

    /** Runs the app until the condition holds, for answers that come from the server. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            pump();
        }
    }

    public List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public <T extends View> T window(Class<T> type) {
        for (View view : windowViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    public FloaterWidgetView widget() {
        return window(FloaterWidgetView.class);
    }

    public static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    public Cursor notes() {
        return VoiceNotesDatabaseHandler.getInstance(app).getAllVoiceNotesCursor();
    }

    public MediaPlayer cuePlayer() {
        return ReflectionHelpers.getField(service(SoundPlayerService.class), "objPlayer");
    }

    /** A tap on the widget, then time for the start cue and 400 ms of recording. */
    public RecorderView record() throws InterruptedException {
        tap(widget());
        advance(700);
        return window(RecorderView.class);
    }

    public VoiceNote storeNote(boolean uploaded, String url) throws IOException {
        VoiceNote note = new VoiceNote(0, System.currentTimeMillis(), 2500, app.getFilesDir() + "/note", url, uploaded);
        writeRecording(note.path);
        VoiceNotesDatabaseHandler.getInstance(app).addOrUpdateVoiceNote(note);
        return note;
    }

    public VoiceNote uploadedNote() throws Exception {
        VoiceNote note = storeNote(false, null);
        TACRestClient.getInstance(app).uploadRecording(note);
        await(() -> note.uploaded);
        return note;
    }

    public void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
    }

    public void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    public void click(View parent, int id) {
        parent.findViewById(id).performClick();
        pump();
    }

    public ListView list() {
        return ((ListFragment) activity.get().getFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    public View row(int position) {
        ListView list = list();
        return list.getAdapter().getView(position, null, list);
    }

    /** Writes a recording's bytes where a device's recorder would (Robolectric's writes none). */
    public static byte[] writeRecording(String path) throws IOException {
        byte[] bytes = ("recorded audio " + path).getBytes();
        Files.write(new File(path).toPath(), bytes);
        return bytes;
    }
}
