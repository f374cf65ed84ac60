/*
 * Binds each row of the voice-notes cursor to a list row, showing how long ago the note was
 * recorded and its duration, and wires four buttons for that row. Play starts FloaterService with
 * either a local file path or a remote URL. Delete removes the database row through the shared
 * VoiceNotesDatabaseHandler and then deletes the audio file. Retry passes the note back to
 * TACRestClient.uploadRecording, and share copies the URL and Config's extra text to the
 * clipboard. Every click also sends an analytics event in category VoiceNoteAdapter_Action.
 * newView only inflates the layout, while bindView rebuilds everything for whichever row a
 * recycled view now shows.
 */
package com.cynevan.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynevan.android.Fragment.VoiceNoteFragment;
import com.cynevan.android.Manager.AnalyticsTrackers;
import com.cynevan.android.Manager.Config;
import com.cynevan.android.Manager.TACRestClient;
import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.R;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Util.Utilities;

import java.io.File;

public class VoiceNoteAdapter extends CursorAdapter {

    private static final String TAG = "TAC/VoiceNoteAdapter";

    /**
     * Shared Utilities singleton, used for duration formatting and clipboard copying.
     */
    public final Utilities util = Utilities.getInstance();
    private Context context;

    /**
     * Static, but each constructor reassigns it from getInstance, which returns the same object
     * once it has been created.
     */
    private static VoiceNotesDatabaseHandler dbHandler;
    private TACRestClient tacRestClient;
    private final Tracker mTracker;

    public VoiceNoteAdapter(Context context, Cursor c) {
        // The third argument turns on autoRequery, so the cursor is re-queried when its content
        // changes.
        super(context, c, true);
        // Keeps the application context rather than the caller's, and builds both singletons from
        // it.
        this.context = context.getApplicationContext();

        dbHandler = VoiceNotesDatabaseHandler.getInstance(this.context);
        tacRestClient = TACRestClient.getInstance(this.context);

        // One tracker for this adapter, used by all four click handlers.
        mTracker = AnalyticsTrackers.getInstance(context).getDefaultTracker();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate the row layout; its views are looked up and filled in bindView
        return LayoutInflater.from(context).inflate(R.layout.row_voice_note, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Built from the cursor's current row and made final, so each listener keeps this row's
        // note even after the cursor moves on.
        final VoiceNote voiceNote = new VoiceNote(cursor);
        Boolean uploaded = voiceNote.uploaded;
        Long timestamp = voiceNote.timestamp;

        final ImageButton playButton = (ImageButton) view.findViewById(R.id.play_button);
        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        final ImageButton retryUploadButton = (ImageButton) view.findViewById(R.id.retry_upload_button);
        final ImageButton shareButton = (ImageButton) view.findViewById(R.id.share_button);

        TextView timeagoText = (TextView) view.findViewById(R.id.timeago_text);
        TextView durationText = (TextView) view.findViewById(R.id.duration_text);

        // A final copy of the context parameter, so the anonymous listeners can capture it.
        final Context immutableContext = context;

        // Set timeago text
        timeagoText.setText(DateUtils.getRelativeTimeSpanString(timestamp));

        // Set duration
        durationText.setText(util.durationToDisplay((int) (voiceNote.length/1000)));

        // If uploaded, show share button
        if (uploaded) {
            // Row views are recycled, so both branches set both buttons. An uploaded note offers
            // share and a pending one offers retry.
            retryUploadButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
            retryUploadButton.setVisibility(View.VISIBLE);
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Send "start player action"
                Intent floaterIntent = new Intent(immutableContext, FloaterService.class);
                // The file is checked when the button is clicked, not when the row is bound, so a
                // file deleted in between falls through to the remote branch.
                File file = new File(voiceNote.path);

                // If file exists, play locally
                // Else play remotely (if voicenote is uploaded)
                if (file.exists()) {
                    // A local file wins even when the note is also uploaded.
                    floaterIntent.putExtra("floater_player_local", true);
                    floaterIntent.putExtra("file_path", voiceNote.path);
                } else if (voiceNote.uploaded) {
                    floaterIntent.putExtra("floater_player_remote", true);
                    floaterIntent.putExtra("player_url", voiceNote.url);
                }

                // The service is started even when neither branch matched, in which case the
                // intent carries no player extras.
                immutableContext.startService(floaterIntent);

                mTracker.send(new HitBuilders.EventBuilder() // Google Analytics
                        .setCategory("VoiceNoteAdapter_Action")
                        .setAction("Play")
                        .setLabel(voiceNote.url)
                        .build());
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The id is narrowed to int. The fragment refreshes only when exactly one row was
                // deleted, and the file below is deleted whatever the database result.
                if (dbHandler.removeVoiceNote((int) voiceNote.id)) {
                    VoiceNoteFragment.notifyDataChanged();
                }

                // Deleting file locally
                File toDelete = new File(voiceNote.path);

                // A missing file is skipped, and a failed delete is only logged.
                if (toDelete.exists()) {
                    if (!toDelete.delete()) {
                        Log.e(TAG, "Error deleting file locally.");
                    }
                }

                mTracker.send(new HitBuilders.EventBuilder() // Google Analytics
                        .setCategory("VoiceNoteAdapter_Action")
                        .setAction("Remove")
                        .setLabel(voiceNote.url)
                        .build());
            }
        });

        retryUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG, "Reuploading voicenote id = " + voiceNote.id);
                // Starts a whole new upload of the same note. TACRestClient handles the result and
                // saves the row, matching it by timestamp.
                tacRestClient.uploadRecording(voiceNote);

                mTracker.send(new HitBuilders.EventBuilder() // Google Analytics
                        .setCategory("VoiceNoteAdapter_Action")
                        .setAction("Retry")
                        .build());
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The copied text is the URL, a space, then the parenthesised extra text, which is
                // the same format TACRestClient copies after a successful upload.
                util.copyToClipboard(voiceNote.url + " " + Config.getInstance().getCopyLinkExtraText(immutableContext), immutableContext);

                mTracker.send(new HitBuilders.EventBuilder() // Google Analytics
                        .setCategory("VoiceNoteAdapter_Action")
                        .setAction("Share")
                        .setLabel(voiceNote.url)
                        .build());
            }
        });
    }
}
