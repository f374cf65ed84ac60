/*
 * Uploads a recorded voice note as a multipart POST to the app host's /upload_audio path through
 * one shared AsyncHttpClient, keeping the global RecorderStatus and the floating widget's state in
 * step. When the JSON response holds player_url, the URL is copied to the clipboard, the note is
 * marked uploaded and saved through VoiceNotesDatabaseHandler, and the note list is told to
 * refresh. On failure it plays an error sound, sets the status to ERROR and shows a system-level
 * dialog. The dialog's retry button calls uploadRecording again, and its cancel button saves the
 * note unchanged. The client is a singleton built from the first context given to getInstance.
 */
package com.cynevan.android.Manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cynevan.android.Fragment.VoiceNoteFragment;
import com.cynevan.android.Model.AudioNotification;
import com.cynevan.android.Model.FloaterWidgetState;
import com.cynevan.android.Model.RecorderStatus;
import com.cynevan.android.Model.VoiceNote;
import com.cynevan.android.R;
import com.cynevan.android.Service.FloaterService;
import com.cynevan.android.Util.Utilities;
import com.cynevan.android.View.FloaterWidgetView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class TACRestClient {

    private static final String TAG = "TAC/TACRestClient";

    /**
     * Created once; contexts passed to later getInstance calls are ignored.
     */
    private static TACRestClient sInstance;

    private final Config config = Config.getInstance();
    private final Utilities util = Utilities.getInstance();

    private AsyncHttpClient client;
    private Context context;
    private VoiceNotesDatabaseHandler dbHandler;


    private TACRestClient(Context context) {
        this.client = new AsyncHttpClient();
        // Kept for the client's lifetime and used for preferences, toasts, sounds and the error
        // dialog.
        this.context = context;
        this.dbHandler = VoiceNotesDatabaseHandler.getInstance(context);
    }

    public static TACRestClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TACRestClient(context);
        }

        return sInstance;
    }

    /**
     * Called from the adapter's retry button and the dialog's retry button, and returns before the
     * request completes.
     */
    public void uploadRecording(final VoiceNote voiceNote) {

        // Update recorder status and floater widget state
        RecorderStatus.setRecorderStatus(RecorderStatus.UPLOADING);
        // The widget's state is changed only while the widget is not REMOVED, and the same check
        // guards each later setState call.
        if (FloaterWidgetView.floaterWidgetState != FloaterWidgetState.REMOVED) {
            FloaterService.floaterWidgetView.setState(FloaterWidgetState.UPLOADING);
        }

        File toUpload = new File(voiceNote.path);
        RequestParams params = new RequestParams();

        params.put("source", "android");
        params.put("user_id", config.getUserID(context));
        // The API version comes from Config and is 2 as defined there.
        params.put("api", config.getApiVersion());
        params.put("length", voiceNote.length);

        // If the file is missing, the exception is only printed and the POST is still sent without
        // sound_file, so the response decides success or failure.
        try {
            params.put("sound_file", toUpload, "audio/mp4");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The callbacks run after uploadRecording has returned, and they read and change the
        // captured voiceNote.
        client.post(config.getAppHost() + "/upload_audio", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d(TAG, response.toString());

                // The widget goes back to DEFAULT before parsing, so it resets even when
                // player_url is absent.
                if (FloaterWidgetView.floaterWidgetState != FloaterWidgetState.REMOVED) {
                    FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
                }

                String url;
                try {
                    url = response.getString("player_url");

                    util.copyToClipboard(url + " " + config.getCopyLinkExtraText(context), context);

                    RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);

                    // Changing the captured note and then saving it rewrites the existing row with
                    // the same timestamp, and inserts a new row only when none matches.
                    voiceNote.uploaded = true;
                    voiceNote.url = url;

                    dbHandler.addOrUpdateVoiceNote(voiceNote);
                    VoiceNoteFragment.notifyDataChanged();

                } catch (JSONException e) {
                    // A response without player_url leaves the note unmarked, puts the status back
                    // to DEFAULT and shows a toast.
                    e.printStackTrace();
                    RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);
                    util.notifyToast("2131230786...", context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // Routes the JSON failure variant into the String variant with a fixed "error"
                // body, so both failure paths share one handler.
                onFailure(statusCode, headers, "error", e);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                if (FloaterWidgetView.floaterWidgetState != FloaterWidgetState.REMOVED) {
                    FloaterService.floaterWidgetView.setState(FloaterWidgetState.DEFAULT);
                }

                AudioNotification.playAudio(AudioNotification.ERROR, context);

                RecorderStatus.setRecorderStatus(RecorderStatus.ERROR);

                // The status is ERROR by now, and the dialog lets the user choose what happens
                // next.
                handleRetryCancel(voiceNote);
            }
        });
    }

    /**
     * Builds the retry/cancel dialog for a failed upload. The note passed in is the same object
     * the failed request used.
     */
    private void handleRetryCancel(final VoiceNote voiceNote) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.error_uploading_title)
                .setMessage(R.string.error_uploading_msg)
                .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the whole upload, including the status and widget updates,
                        // and a further failure opens a new dialog.
                        uploadRecording(voiceNote);
                        Log.d(TAG, "Retrying ...");
                    }

                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        util.notifyToast(R.string.uploading_canceled, context);
                        RecorderStatus.setRecorderStatus(RecorderStatus.DEFAULT);

                        // Cancel saves the note with uploaded unchanged, so a note not yet stored
                        // is inserted and its row shows the retry button.
                        dbHandler.addOrUpdateVoiceNote(voiceNote);
                        VoiceNoteFragment.notifyDataChanged();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = dialogBuilder.create();
        // TYPE_SYSTEM_ALERT lets the dialog appear over other apps without an activity, which
        // requires the system-alert-window permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

}
