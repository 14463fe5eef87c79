/*
 * Reads single Note rows from the content provider, each method matching a different column:
 * highlight_id, id or _id. All three run the same steps: query the notes URI, map the first row
 * with Notes.fromCursor, close the cursor, and return null when nothing matches.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Note;
import za.co.lannelor.provider.LannelorContract.Notes;

public abstract class NoteRepo {

    /**
     * Finds the note attached to a highlight; a null guid returns null before the provider is
     * queried.
     */
    public static Note findOneByHighlightGuid(String guid) {
        Note note = null;
        if(guid == null) {
            return null;
        }

        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Notes.buildNoteUri(), null, "highlight_id = ?",
                new String[] {guid}, null);
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                note = Notes.fromCursor(cursor);
            }
            cursor.close();
        }
        return note;

    }

    /**
     * Matches the id column, not the _id column used by findOneByID, and has no null check, so the
     * guid goes straight into the selection arguments.
     */
    public static Note findOneByGuid(String guid) {
        Note note = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Notes.buildNoteUri(), null, "id = ?",
                new String[] {guid}, null);

        if(cursor != null){
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                note = Notes.fromCursor(cursor);
            }
            cursor.close();
        }
        return note;
    }

    /**
     * Matches the provider's _id column, with the row id passed as text; for example "42" selects
     * row 42.
     */
    public static Note findOneByID(String noteId) {
        Note note = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Notes.buildNoteUri(), null, "_id = ?",
                new String[] {noteId}, null);

        if(cursor != null){
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                note = Notes.fromCursor(cursor);
            }
            cursor.close();
        }
        return note;
    }
}
