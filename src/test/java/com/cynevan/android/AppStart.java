package com.cynevan.android;

import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.cynevan.android.View.FloaterWidgetView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as the launcher does (see README) and prints what shows: the
 * voice notes list and the floating widget. Surefire does not pick this class up by default.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() {
        System.out.println("Voice-notes server stand-in on " + host.server.getBaseUrl());
        host.launch();
        ListView list = host.list();
        System.out.println("Voice notes list: " + list.getAdapter().getCount() + " row(s)");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = host.row(i);
            System.out.println("  " + AppHost.text(row, R.id.timeago_text) + " | " + AppHost.text(row, R.id.duration_text)
                    + " | " + (row.findViewById(R.id.share_button).getVisibility() == View.VISIBLE ? "share" : "retry"));
        }
        FloaterWidgetView widget = host.widget();
        if (widget == null) {
            System.out.println("Floating widget: not on the window");
        } else {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
            System.out.println("Floating widget: on the window at (" + params.x + ", " + params.y + "), " + widget.getState());
        }
    }
}
