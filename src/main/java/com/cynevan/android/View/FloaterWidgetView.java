/*
 * A floating overlay widget whose look and place follow the state passed to setState: a spring
 * shrinks it while pressed, an animation runs while uploading, and it jumps to the screen centre
 * for recording or playback. At rest it returns to the home spot copied from the params given to
 * setFloaterWidgetParams. The state is a static field, so the last state set is what every reader
 * sees. On detach the home spot is saved through Config and the state becomes REMOVED.
 */
package com.cynevan.android.View;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.cynevan.android.Manager.Config;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.R;
import com.cynevan.android.Util.Utilities;

public class FloaterWidgetView extends LinearLayout {
    private static final String TAG = "TAC/FloaterWidgetView";
    private final WindowManager windowManager;
    private AnimationDrawable uploadAnimationDrawable;
    private WindowManager.LayoutParams mFloaterWidgetParams;
    private Point floaterPosition = new Point();

    public static final Utilities util = Utilities.getInstance();
    public static final Config config = Config.getInstance();

    /**
     * Spring value 0 means full size and 1 means fully shrunk; setState moves the end value
     * between them.
     */
    SpringSystem springSystem = SpringSystem.create();
    Spring springScale = springSystem.createSpring();

    private ImageView floaterImage;

    public static FloaterWidgetState floaterWidgetState;

    public FloaterWidgetView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_floater_widget, this, true);

        floaterImage = (ImageView) findViewById(R.id.floater_image);

        // scale the widget down as the spring moves towards 1
        springScale.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(26, 7));
        // Scale is 1 minus value times the config factor, so value 1 gives 1 minus the factor;
        // overshoot past 1 shrinks it slightly further.
        springScale.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                float mValue = (float) spring.getCurrentValue();
                float mScale = 1f - (mValue * config.FLOATER_WIDGET_SCALE_FACTOR);
                setScaleX(mScale);
                setScaleY(mScale);
            }
        });

        // make sure we sync with the initial state of the floater widget
        setState(FloaterWidgetState.DEFAULT);
    }

    /**
     * Starting casts the uploading background to an AnimationDrawable and runs it; stopping halts
     * it only if running and restores the plain icon.
     */
    private void uploadAnimation(boolean startAnimation) {
        if (startAnimation) {
            floaterImage.setBackgroundResource(R.drawable.floater_icon_uploading);
            uploadAnimationDrawable = (AnimationDrawable) floaterImage.getBackground();
            uploadAnimationDrawable.start();
        } else {
            if (uploadAnimationDrawable != null && uploadAnimationDrawable.isRunning()) {
                uploadAnimationDrawable.stop();
            }
            floaterImage.setBackgroundResource(R.drawable.ic_floater);
        }
    }

    /**
     * Below API 16 opacity is left unchanged; otherwise false means fully opaque whatever value is
     * passed.
     */
    @TargetApi(16)
    private void changeOpacity(boolean makealpha, float value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (makealpha) {
                setAlpha(value);
            } else {
                setAlpha(1f);
            }
        }
    }

    private void changeOpacity(boolean makealpha) {
        changeOpacity(makealpha, config.DEFAULT_FLOATER_WIDGET_ALPHA);
    }

    /**
     * Puts the corner 26 dp left of and 100 dp above the screen centre: on 1080×1920 at density 3
     * that is (540 − 78, 960 − 300) = (462, 660). Needs the params from setFloaterWidgetParams.
     */
    private void centerMe() {
        Point mScreenSize = new Point();
        windowManager.getDefaultDisplay().getSize(mScreenSize);
        util.sendViewTo(windowManager, this, mFloaterWidgetParams, mScreenSize.x / 2 - util.toPx(26, getContext()), (mScreenSize.y) / 2 - util.toPx(100, getContext()));
    }

    /**
     * Skipped until params are set, and on API 19+ while detached, since the window manager
     * rejects updates for a view it does not hold.
     */
    private void resetPosition() {
        if (mFloaterWidgetParams != null)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || isAttachedToWindow()) {
                mFloaterWidgetParams.x = floaterPosition.x;
                mFloaterWidgetParams.y = floaterPosition.y;
                windowManager.updateViewLayout(this, mFloaterWidgetParams);
            }
    }

    /**
     * The params are kept by reference, but x and y are copied as the home spot used by
     * resetPosition and saved on detach.
     */
    public void setFloaterWidgetParams(WindowManager.LayoutParams params) {
        mFloaterWidgetParams = params;
        floaterPosition.x = params.x;
        floaterPosition.y = params.y;
    }

    /**
     * RECORDING and PLAYING move the view without touching the home spot, so a later DEFAULT
     * brings it back; REMOVED has no case and is only recorded.
     */
    public void setState(FloaterWidgetState state) {
        floaterWidgetState = state;
        switch (state) {
            case DOWN:
                changeOpacity(false);
                springScale.setEndValue(1);
                break;
            case UPLOADING:
                uploadAnimation(true);
                changeOpacity(false);
                resetPosition();
                break;
            case RECORDING:
            case PLAYING:
                centerMe();
                changeOpacity(false);
                break;
            case DEFAULT:
                uploadAnimation(false);
                changeOpacity(true);
                resetPosition();
                springScale.setEndValue(0);
                break;
        }
    }

    public FloaterWidgetState getState() {
        return floaterWidgetState;
    }

    /**
     * Position is saved before the state change; removing listeners stops the spring rescaling a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        config.setFloaterWidgetPosition(getContext(), floaterPosition);
        setState(FloaterWidgetState.REMOVED);
        springScale.removeAllListeners();
        super.onDetachedFromWindow();
    }
}
