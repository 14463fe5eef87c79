/*
 * Stores a note tied to a highlight through the content resolver. It either updates the note the
 * repository already holds for that highlight guid or inserts a new one, then shows a toast and
 * notifies observers of the highlight. The resource and link variants only choose the content and
 * type before delegating to saveNote.
 */
package za.co.lannelor.util.Highlight;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.util.Date;
import java.util.UUID;

import za.co.lannelor.domain.Note;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.NoteRepo;

public abstract class NoteHelper {

    public static void saveResource(String highlightGuid, String resourceId, Context context) {
        // Resource notes store the id with a resource: prefix, so id 42 becomes resource:42.
        String noteContent = "resource:" + resourceId;
        String noteType = "RESOURCE";
        saveNote(highlightGuid, noteContent, noteType, context);
    }

    public static void saveLink(String highlightGuid, String resourceUrl, Context context) {
        String noteContent = resourceUrl;
        String noteType = "LINK";
        saveNote(highlightGuid, noteContent, noteType, context);
    }

    public static void saveNote(String highlightGuid, String noteContent, String noteType, Context context) {
        // A note found for this highlight is overwritten in place, so repeated saves for one
        // highlight update that row instead of adding another.
        Note note = NoteRepo.findOneByHighlightGuid(highlightGuid);
        if(note != null) {
            ContentValues values = new ContentValues();
            values.put("content", noteContent);
            values.put("note_type", noteType);
            // Both timestamps are epoch milliseconds taken from separate Date calls, so they can
            // differ by a millisecond.
            values.put("updatedDate", new Date().getTime());
            values.put("_updated", new Date().getTime());

            String id = String.valueOf(note.getId());
            note.getGuid();

            // The update targets the row by its numeric id, whereas the insert branch announces
            // the change by guid.
            context.getContentResolver().update(LannelorContract.Notes.buildNoteItemUri(id), values, null, null);

            Toast.makeText(context, noteType + " saved!", Toast.LENGTH_SHORT).show();
        } else {
            note = new Note();

            // A fresh random guid identifies the new note and is reused for the change
            // notification below.
            String noteGuid = UUID.randomUUID().toString();
            note.setGuid(noteGuid);
            note.setContent(noteContent);
            note.setNoteType(noteType);
            note.setHighlightId(highlightGuid);
            // New notes start at version 1.
            note.setVersion(1L);

            context.getContentResolver().insert(LannelorContract.Notes.buildNoteUri(), LannelorContract.Notes.toValues(note));

            Uri noteChanged = LannelorContract.Notes.buildNoteItemChangedUri(noteGuid);
            context.getContentResolver().notifyChange(noteChanged, null);

            Toast.makeText(context, noteType + " added!", Toast.LENGTH_SHORT).show();
        }

        // Observers of the highlight are notified in both branches, since the note attached to it
        // changed.
        Uri highlightChanged = LannelorContract.Highlights.buildHighlightItemChangedUri(highlightGuid);
        if (highlightChanged != null) {
            context.getContentResolver().notifyChange(highlightChanged, null);
        }
    }
}
