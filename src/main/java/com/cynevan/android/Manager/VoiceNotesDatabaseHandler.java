/*
 * SQLite helper singleton for the one voice_notes table, which keeps each note's timestamp,
 * length, upload flag, URL and file path under an autoincrement id. addOrUpdateVoiceNote treats
 * the timestamp as the note's key. It updates by timestamp and inserts only when no row matched,
 * both inside one transaction. getAllVoiceNotesCursor returns rows newest first with id aliased as
 * _id for CursorAdapter. getVoiceNote loads one row into a VoiceNote, and removeVoiceNote deletes
 * by id. Any schema version change drops and recreates the table, discarding every stored note.
 */
package com.cynevan.android.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cynevan.android.Model.VoiceNote;

public class VoiceNotesDatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "TAC/VoiceNotesDbHandler";

    /**
     * Changing this number runs onUpgrade, which deletes all stored notes.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "voiceNotesDatabase";
    private static final String TABLE_VOICE_NOTES = "voice_notes";

    public static final String KEY_VOICE_NOTE_ID = "id";
    public static final String KEY_VOICE_NOTE_TIMESTAMP = "timestamp";
    public static final String KEY_VOICE_NOTE_LENGTH = "length";
    public static final String KEY_VOICE_NOTE_URL = "url";
    public static final String KEY_VOICE_NOTE_PATH = "path";
    public static final String KEY_VOICE_NOTE_UPLOADED = "uploaded";

    private static VoiceNotesDatabaseHandler sInstance;

    /**
     * Created once from the first context, and shared by the adapter and the REST client.
     */
    public static VoiceNotesDatabaseHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceNotesDatabaseHandler(context);
        }

        return sInstance;
    }

    private VoiceNotesDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uploaded defaults to 1 only for inserts that omit it, and addOrUpdateVoiceNote always
        // supplies it.
        String CREATE_VOICE_NOTES_TABLE = "CREATE TABLE " +
                TABLE_VOICE_NOTES + "("
                + KEY_VOICE_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_VOICE_NOTE_TIMESTAMP + " INTEGER," +
                KEY_VOICE_NOTE_LENGTH + " INTEGER," +
                KEY_VOICE_NOTE_UPLOADED + " BOOLEAN DEFAULT 1," +
                KEY_VOICE_NOTE_URL + " TEXT," +
                KEY_VOICE_NOTE_PATH + " TEXT" +
                ")";

        db.execSQL(CREATE_VOICE_NOTES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version difference, such as 7 to 8, drops the table with all its rows and recreates
        // it empty.
        if (oldVersion != newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOICE_NOTES);

            onCreate(db);
        }
    }

    // Inserts a Voice Note into the database, or updates the one with the same timestamp
    public long addOrUpdateVoiceNote(VoiceNote voiceNote) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        long voiceNoteId = -1;

        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put(KEY_VOICE_NOTE_TIMESTAMP, voiceNote.timestamp);
            values.put(KEY_VOICE_NOTE_LENGTH, voiceNote.length);
            values.put(KEY_VOICE_NOTE_URL, voiceNote.url);
            values.put(KEY_VOICE_NOTE_PATH, voiceNote.path);
            values.put(KEY_VOICE_NOTE_UPLOADED, voiceNote.uploaded);

            // update returns how many rows had this timestamp and were rewritten. A result of 1
            // means the note already existed, and any other count goes to the insert branch.
            int rows = db.update(TABLE_VOICE_NOTES, values, KEY_VOICE_NOTE_TIMESTAMP + "= ?", new String[]{String.valueOf(voiceNote.timestamp)});

            // Check if update succeeded
            if (rows == 1) {
                // Get the existing voicenote's ID
                String voiceNotesSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        KEY_VOICE_NOTE_ID, TABLE_VOICE_NOTES, KEY_VOICE_NOTE_TIMESTAMP);

                // update does not return the row id, so the id is read back by the same timestamp.
                Cursor cursor = db.rawQuery(voiceNotesSelectQuery, new String[]{String.valueOf(voiceNote.timestamp)});
                try {
                    if (cursor.moveToFirst()) {
                        voiceNoteId = cursor.getInt(0);
                        // The transaction is marked successful only once the id is found.
                        // Otherwise endTransaction rolls the update back and -1 is returned.
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // voicenote with timestamp doesn't exist, insert a new one
                // Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
                voiceNoteId = db.insertOrThrow(TABLE_VOICE_NOTES, null, values);
                // insertOrThrow throws on failure, and the catch below then leaves the transaction
                // unmarked, so it rolls back and -1 is returned.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update voice note.");
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise, including
            // after an exception.
            db.endTransaction();
        }

        // Returns the row id of the updated or inserted note, or -1 if nothing was saved.
        return voiceNoteId;
    }

    public Cursor getAllVoiceNotesCursor() {

        // CursorAdapter needs a column named _id. Ordering by the autoincrement id descending puts
        // the newest notes first.
        String VOICE_NOTES_SELECT_QUERY =
                String.format("SELECT %s AS _id, * FROM %s ORDER BY %s DESC", KEY_VOICE_NOTE_ID, TABLE_VOICE_NOTES, KEY_VOICE_NOTE_ID);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(VOICE_NOTES_SELECT_QUERY, null);

        try {
            // The same cursor is returned whether or not it has rows, so an empty table yields an
            // empty cursor rather than null.
            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get posts from database");
        }

        // The database stays open: the returned cursor reads from it again as the list scrolls.
        return cursor;
    }

    public VoiceNote getVoiceNote(int id) {
        String QUERY = String.format("SELECT %s AS _id, * FROM %s WHERE %s = ?",
                KEY_VOICE_NOTE_ID, TABLE_VOICE_NOTES, KEY_VOICE_NOTE_ID);

        SQLiteDatabase db = getReadableDatabase();
        // The int id is passed as a string bind argument.
        Cursor cursor = db.rawQuery(QUERY, new String[]{id + ""});
        VoiceNote voiceNote = null;

        try {
            if (cursor.moveToFirst()) {
                voiceNote = new VoiceNote(cursor);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get posts from database");
        } finally {
            // Only the cursor is closed, and the helper's database stays open.
            cursor.close();
        }

        return voiceNote;
    }

    public Boolean removeVoiceNote(int id) {
        Boolean success = true;
        Log.d(TAG, "Removing item with id = " + id);

        SQLiteDatabase db = getWritableDatabase();

        try {
            // id is an int, so the clause reads like id=42.
            int rows = db.delete(TABLE_VOICE_NOTES, KEY_VOICE_NOTE_ID + "=" + id, null);

            // A delete that matches no row, such as a second click on the same row, reports false,
            // so the adapter skips its refresh.
            if (rows != 1) {
                success = false;
            }

        } catch (Exception e) {
            Log.d(TAG, "Error while trying to remove voicenote from database...");
            success = false;
        } finally {
            // Closes the database after the delete, and the next getReadableDatabase or
            // getWritableDatabase call reopens it.
            db.close();
        }

        return success;
    }
}
