package com.cynevan.android.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynevan.android.Manager.AnalyticsTrackers;
import com.cynevan.android.Manager.Config;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.R;
import com.cynevan.android.Util.Utilities;
import com.cynevan.android.View.FloaterWidgetView;
import com.cynevan.android.View.PlayerView;
import com.cynevan.android.View.RecorderView;

import io.fabric.sdk.android.Fabric;

/**
 * A service which is integral part of TAC. It brings the floating widget on screen and controls all the
 * visuals and media related to that widget.
 */
public class FloaterService extends Service {

    private static final String TAG = "TAC/FloaterService";
    private WindowManager windowManager;
    /**
     * Static and public. onDestroy removes it from the window only when it is non-null.
     */
    public static FloaterWidgetView floaterWidgetView;
    public static final Config config = Config.getInstance();
    public static final Utilities util = Utilities.getInstance();
    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    Point screenSize;
    WindowManager.LayoutParams dismissBoxParams;
    private ImageView dismissBox;
    // Indicates whether the dismiss box is open (drag to dismiss behaviour)
    private boolean dismissBoxOpen = false;
    private WindowManager.LayoutParams floaterWidgetParams;
    // RecorderView which will be attached to the center of the screen if the user taps the floaterWidget
    private static RecorderView recorderView;
    /**
     * Static; initPlayerWidget removes the previous instance from the window before replacing it.
     */
    private static PlayerView playerView;
    private Tracker mTracker;

    private LocalBroadcastManager broadcaster;

    public FloaterService() {
    }

    /**
     * Start-only service; binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the shared Tracker instance for Google Analytics
        AnalyticsTrackers analyticsTracker = AnalyticsTrackers.getInstance(getApplicationContext());
        mTracker = analyticsTracker.getDefaultTracker();

        // Connects to Crashlytics and sets userID
        Fabric.with(this, new Crashlytics());
        // Fabric.with must run first so Crashlytics is initialised before the user id is set.
        Crashlytics.setUserIdentifier(config.getUserID(getApplicationContext()));

        // Must be set before initFloaterWidget, which adds views through it.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Get screen size for adjusting positioning
        screenSize = new Point();
        // Read once here; ACTION_UP uses it to snap the widget to a side.
        windowManager.getDefaultDisplay().getSize(screenSize);

        // Build the floating widget
        initFloaterWidget();

        // Init broadcaster for sending messages to other frontend components
        broadcaster = LocalBroadcastManager.getInstance(this);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.hasExtra("floater_player_remote")) {

                String sNoteURL = intent.getStringExtra("player_url");
                initPlayerWidget(sNoteURL, false, null);
                Log.d(TAG, "Starting FloaterService for remote file " + sNoteURL);

                // GA: Send event tracker for remote file playback
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FloaterService")
                        .setAction("StartForRemoteFile")
                        .build());
            }
            // Not an else-if: an intent with both flags opens the remote player, which the local
            // one then replaces.
            if (intent.hasExtra("floater_player_local")) {
                String audioFilePath = intent.getStringExtra("file_path");
                initPlayerWidget(null, true, audioFilePath);
                Log.d(TAG, "Starting FloaterService for local file " + audioFilePath);

                // GA: Send event tracker for local file playback
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FloaterService")
                        .setAction("StartForLocalFile")
                        .build());
            }
        }


        // The default return asks the system to restart the service with a null intent, hence the
        // null check above.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Shows one centred PlayerView for either a local file or a remote URL; the unused argument is
     * null. isLocal is unboxed, so it must not be null.
     */
    private void initPlayerWidget(final String fileURL, final Boolean isLocal, final String filePath) {

        if (playerView != null) {
            // removeView throws if the old view is not attached; that case is logged and ignored.
            try {
                windowManager.removeView(playerView);
            } catch (Exception e) {
                Log.e(TAG, "Removing playerView probably not attached to window.");
            }
        }

        if (isLocal) {
            playerView = new PlayerView(getApplicationContext(), filePath, null);
        } else {
            playerView = new PlayerView(getApplicationContext(), null, fileURL);
        }

        WindowManager.LayoutParams playerViewParams = newFloatingLayoutParams();
        playerViewParams.gravity = Gravity.CENTER;
        windowManager.addView(playerView, playerViewParams);
    }

    /**
     * Floater widget builder. It creates a floating ImageView acting as a starter for TAC recorder. Visual
     * appearance can be changed between different states.
     */
    private void initFloaterWidget() {

        // General params for the floating object
        floaterWidgetParams = newFloatingLayoutParams();

        floaterWidgetView = new FloaterWidgetView(this);

        // LEFT|TOP makes x and y absolute offsets from the top-left corner, which the drag and
        // snap arithmetic relies on.
        floaterWidgetParams.gravity = Gravity.LEFT | Gravity.TOP;
        floaterWidgetParams.x = config.getFloaterWidgetPosition(getApplicationContext()).x;
        floaterWidgetParams.y = config.getFloaterWidgetPosition(getApplicationContext()).y;
        // 52dp square; the same 52 is used by the edge snap and the dismiss distance.
        floaterWidgetParams.width = toPx(config.FLOATER_WIDGET_RADIUS);
        floaterWidgetParams.height = toPx(config.FLOATER_WIDGET_RADIUS);
        floaterWidgetView.setFloaterWidgetParams(floaterWidgetParams);

        // Add the view to the window.
        windowManager.addView(floaterWidgetView, floaterWidgetParams);

        try {

            // Set OnTouchListener which handles dragging and opens RecorderView on a short tap
            floaterWidgetView.setOnTouchListener(new View.OnTouchListener() {

                private boolean performedHapticFeedback = false;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                // Same object as floaterWidgetParams, so drag updates change the shared params.
                private WindowManager.LayoutParams paramsF = floaterWidgetParams;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While playing, every touch event calls stop and nothing is dragged.
                    if (floaterWidgetView.getState() == FloaterWidgetState.PLAYING) {

                        // Playing state: stop audio playback

                        playerView.stop();

                        // TODO if uploading, stop it



                    } else if (floaterWidgetView.getState() == FloaterWidgetState.DEFAULT || floaterWidgetView.getState() == FloaterWidgetState.DOWN) {

                        // Normal state: drag behaviour

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                // Prevents adding a second dismiss box while one is already shown.
                                if (!dismissBoxOpen) {
                                    createDismissBox();
                                }

                                floaterWidgetView.setState(FloaterWidgetState.DOWN);

                                //remember the button click start time
                                pressStartTime = System.currentTimeMillis();
                                // View-relative points are used only for the tap test; dragging
                                // uses the raw screen points, which stay valid as the view moves.
                                pressedX = event.getX();
                                pressedY = event.getY();

                                //remember the button initial position
                                initialX = paramsF.x;
                                initialY = paramsF.y;

                                //get the touch location
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();

                                return false;
                            case MotionEvent.ACTION_UP:
                                // Check if the widget was released over the dismiss box
                                if (dismissBoxOpen && util.isApproaching(floaterWidgetView, dismissBox, getFloaterDismissApproachingDistance())) {
                                    // Dismiss the widget with GA tracking
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("FloaterService")
                                            .setAction("DragDismissed")
                                            .build());
                                    // onDestroy runs later, after removeDismissBox below has
                                    // already closed the box, so its own check finds it closed.
                                    stopSelf();
                                } else {

                                    // Determine horizontal positioning
                                    if (paramsF.x > (screenSize.x / 2)) {
                                        paramsF.x = screenSize.x - toPx(config.FLOATER_WIDGET_RADIUS) - toPx(config.FLOATER_WIDGET_INITIAL_POSITION_LEFT);
                                    } else {
                                        paramsF.x = toPx(config.FLOATER_WIDGET_INITIAL_POSITION_LEFT);
                                    }

                                    // Move floaterWidget back into it's place
                                    floaterWidgetView.setFloaterWidgetParams(paramsF);
                                    // Keeps the view's copy and the window layout in agreement.
                                    windowManager.updateViewLayout(floaterWidgetView, paramsF);

                                    // Set state back to normal
                                    floaterWidgetView.setState(FloaterWidgetState.DEFAULT);

                                    // A tap is a press under 200 ms with util.distance below 40
                                    // between the down and up points. The snap above runs even for
                                    // a tap.
                                    if (System.currentTimeMillis() - pressStartTime < config.MAX_CLICK_DURATION && util.distance(pressedX, pressedY, event.getX(), event.getY(), getApplicationContext()) < config.MAX_CLICK_DISTANCE) {

                                        // TODO: Careful consideration should be made if this behaviour is optimal

                                        // Single click on floater

                                        if (RecorderStatus.getRecorderStatus() == RecorderStatus.DEFAULT) {
                                            // Start Recording
                                            initRecorderView();
                                        }
                                    }
                                }

                                removeDismissBox();

                                return false;
                            case MotionEvent.ACTION_MOVE:

                                // Check if dismiss Box has been opened
                                if (dismissBoxOpen) {
                                    // Near the box, the box grows to 1.2 × 62dp. Haptic feedback
                                    // fires once per approach and is re-armed on leaving.
                                    if (util.isApproaching(floaterWidgetView, dismissBox, getFloaterDismissApproachingDistance())) {

                                        // With 62dp = 186px, this gives (int)(223.2) = 223px.
                                        dismissBoxParams.width = (int) (config.DISMISS_BOX_SCALE_FACTOR * toPx(config.DISMISS_BOX_RADIUS));
                                        dismissBoxParams.height = (int) (config.DISMISS_BOX_SCALE_FACTOR * toPx(config.DISMISS_BOX_RADIUS));
                                        windowManager.updateViewLayout(dismissBox, dismissBoxParams);

                                        if (!performedHapticFeedback) {
                                            floaterWidgetView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                            performedHapticFeedback = true;
                                        }

                                    } else {

                                        // On leaving, the box shrinks to 52dp, smaller than the
                                        // 62dp set in createDismissBox.
                                        dismissBoxParams.width = toPx(config.FLOATER_WIDGET_RADIUS);
                                        dismissBoxParams.height = toPx(config.FLOATER_WIDGET_RADIUS);
                                        windowManager.updateViewLayout(dismissBox, dismissBoxParams);

                                        performedHapticFeedback = false;

                                    }
                                }

                                //calculate the X and Y coordinates of the view.
                                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                // New position = start position + finger travel in screen pixels.
                                // Example: start x 100, finger moves from 500 to 560, x becomes
                                // 160.
                                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                                //update the layout with new X & Y coordinates
                                windowManager.updateViewLayout(floaterWidgetView, paramsF);
                                return false;
                        }

                    } // End of normal state
                    // All paths return false. Touches in RECORDING, UPLOADING or REMOVED do
                    // nothing.
                    return false;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a new ImageView each time. BOTTOM|CENTER with y = 140 sets it 140 raw pixels (not dp)
     * above the bottom. dismissBoxOpen guards both adding and removing it.
     */
    private void createDismissBox() {

        dismissBoxParams = newFloatingLayoutParams();

        // Build ImageView
        dismissBox = new ImageView(this);
        dismissBox.setImageResource(R.drawable.dismiss_box);
        dismissBoxParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        dismissBoxParams.x = 0;
        dismissBoxParams.y = 140;
        dismissBoxParams.width = toPx(config.DISMISS_BOX_RADIUS);
        dismissBoxParams.height = toPx(config.DISMISS_BOX_RADIUS);
        windowManager.addView(dismissBox, dismissBoxParams);

        dismissBoxOpen = true;

    }

    /**
     * Remove dismissBox ImageView from screen if open
     */
    private void removeDismissBox() {
        // Avoids removeView on a box that is not attached, which would throw.
        if (dismissBoxOpen) {
            windowManager.removeView(dismissBox);
            dismissBoxOpen = false;
        }
    }

    /**
     * Initializes new RecorderView. RecorderView takes care of recoding audio and handles animations.
     */
    private void initRecorderView() {

        // Notify other components to start recording
        Intent intent = new Intent(config.FLOATER_RESULT);
        // Receivers match on these action and MESSAGE strings, so they must stay identical on both
        // sides.
        intent.putExtra(config.FLOATER_MESSAGE, config.FLOATER_START_RECORDING);
        broadcaster.sendBroadcast(intent);

        // Inflate RecorderView
        recorderView = new RecorderView(getApplicationContext());

        // Each call adds a new centred RecorderView and replaces the static reference.
        WindowManager.LayoutParams recorderViewParams = newFloatingLayoutParams();
        recorderViewParams.gravity = Gravity.CENTER;
        windowManager.addView(recorderView, recorderViewParams);

    }

    @Override
    public void onDestroy() {

        // Check if recording is in process and stop it
        if (RecorderStatus.getRecorderStatus() == RecorderStatus.RECORDING) {
            recorderView.stopRecording(false);
        }

        // Stop all audio
        Intent intent = new Intent(config.FLOATER_RESULT);
        intent.putExtra(config.FLOATER_MESSAGE, config.FLOATER_STOP_SERVICE);
        broadcaster.sendBroadcast(intent);

        // Stop SoundPlayerService
        Intent i = new Intent(this, SoundPlayerService.class);
        stopService(i);

        super.onDestroy();

        // Remove floaterWidgetView from screen
        if (floaterWidgetView != null) {
            // Overlay views are not removed when the service ends, so each one must be taken off
            // the window here.
            windowManager.removeView(floaterWidgetView);
            Log.i(TAG, "Removing floaterWidgetView");
        }

        // For closing the dismiss box if still open when service is destroyed.
        if (dismissBoxOpen) {
            removeDismissBox();
        }
    }

    private int toPx(int dp) {
        return util.toPx(dp, getApplicationContext());
    }

    public int getFloaterDismissApproachingDistance() {
        // Threshold is 80% of the 52dp widget: 52 × 0.8 = 41.6, cast to 41dp before conversion.
        return toPx((int) (config.FLOATER_WIDGET_RADIUS * 0.8F));
    }

    /**
     * Provides a general layout parameter object for every widget in this activity
     */
    private WindowManager.LayoutParams newFloatingLayoutParams() {
        // TYPE_PHONE draws over other apps and needs the overlay permission. NOT_FOCUSABLE lets
        // input reach the app underneath. LAYOUT_NO_LIMITS allows positions past the screen edge,
        // as the -8dp snap uses.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

}
