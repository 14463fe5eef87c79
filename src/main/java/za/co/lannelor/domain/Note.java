/*
 * Holds one note's content and type, with the same sync fields as Bookmark and Highlight: guid,
 * updated, version and the two dates. The link to its highlight is only a text field, so nothing
 * here checks that the named highlight exists.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A note attached to a highlight through the highlight's guid. updated stays -2 until the note
 * has been synced, and both dates start at the time of creation.
 */
public class Note {
    public long id;
    public String guid;
    public long updated = -2;
    public String content;
    public String noteType;
    /**
     * Holds text, so it matches the highlight's String guid rather than its long id.
     */
    public String highlightId;
    /**
     * userId is text like Highlight.userId, not an int like the ownerId of Bookmark and Highlight.
     */
    public String userId;
    public long version;
    /**
     * Both dates are set at construction, and the getters return the same mutable Date objects.
     */
    public Date createdDate = new Date();
    public Date updatedDate = new Date();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNoteType() {
        return noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public String getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
