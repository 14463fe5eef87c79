/*
 * Holds the data needed to find a passage in a document again, as public fields with getters and
 * setters. It is Serializable, so it can travel inside a serialized Highlight, whose location
 * field holds one.
 */
package za.co.lannelor.domain;

import java.io.Serializable;

/**
 * Where a highlight or bookmark sits in a document: the selected text with its surrounding
 * text, page, chapter, file, cfi and character offsets. guid is the location's own id, which
 * highlights and bookmarks refer to.
 */
@SuppressWarnings("serial")
public class Location implements Serializable {
    public long id;
    /**
     * updated starts at -2 and has a getter but no setter, so only a direct write to the field can
     * change it.
     */
    public long updated = -2;
    public String guid;
    public String text;
    public String preText;
    public String postText;
    public String position;
    /**
     * page is 0 until set, so this field alone cannot tell page 0 apart from a page that was never
     * set.
     */
    public int page;
    public String chapter;
    public String cfi;
    public String file;
    /**
     * start and end are plain ints that begin at 0. Nothing here checks that start is not after
     * end, or that the offsets fall inside text.
     */
    public int start;
    public int end;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdated() {
        return updated;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getCfi() {
        return cfi;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
