/*
 * Adds the list fragment only on a fresh start, because after a recreation the fragment manager
 * restores it. It then starts the floating widget's service unless that service is already
 * running.
 */
package com.cynevan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynevan.android.Fragment.VoiceNoteFragment;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Util.Utilities;

/**
 * Launcher activity: shows the voice notes list and starts the floating widget's service.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VoiceNoteFragment())
                    .commit();
        }

        // Checked first so that a relaunch does not send the running service another start
        // command.
        if (!Utilities.getInstance().isMyServiceRunning(this, FloaterService.class)) {
            startService(new Intent(this, FloaterService.class));
        }
    }
}
