/*
 * Plain data holder for one voice note, built either field by field or from the current row of a
 * database Cursor, whose columns are looked up by the key names in VoiceNotesDatabaseHandler.
 */
package com.cynevan.android.Model;

import android.database.Cursor;

import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;

public class VoiceNote {
    public long id;
    public long timestamp;
    public long length;
    public String path;
    public String url;
    public Boolean uploaded = false;

    public VoiceNote() {
    }

    public VoiceNote(long id, long timestamp, long length, String path, String url, Boolean uploaded) {
        this.id = id;
        this.timestamp = timestamp;
        this.length = length;
        this.path = path;
        this.url = url;
        this.uploaded = uploaded;
    }

    /**
     * The cursor must sit on a valid row; a missing column throws IllegalArgumentException, and
     * the uploaded column is an integer where any value above zero means true.
     */
    public VoiceNote(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_TIMESTAMP)),
                cursor.getLong(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_LENGTH)),
                cursor.getString(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_PATH)),
                cursor.getString(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_URL)),
        cursor.getInt(cursor.getColumnIndexOrThrow(VoiceNotesDatabaseHandler.KEY_VOICE_NOTE_UPLOADED)) > 0
        );
    }
}
