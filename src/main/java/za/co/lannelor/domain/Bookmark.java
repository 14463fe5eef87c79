/*
 * Holds one bookmark as public fields with getters and setters. It carries two copies of its place
 * in the document: position, page, chapter and file held directly, and a locationId and a Location
 * object. Sync bookkeeping lives in updated, version, modified and deleted. No method here keeps
 * the direct place fields, locationId and location consistent with each other.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A bookmark. ownerId is the local user the row is stored for, userId the id of the user who
 * made it. updated stays -2 until the bookmark has been synced, and both dates start at the time
 * of creation.
 */
public class Bookmark {
    public long id;
    /**
     * -2 marks the not-yet-synced state, so any real sync stamp written here must differ from -2
     * for that state to stay recognisable.
     */
    public long updated = -2;
    public String guid;
    /**
     * ownerId is an int while userId below is text, so comparing them needs a conversion such as
     * String.valueOf(ownerId). Highlight.isOwner converts the signed-in id the same way.
     */
    public int ownerId;
    public String label;
    public String position;
    public int page;
    public String chapter;
    public String file;
    public String assetId;
    public String userId;
    /**
     * version, modified and deleted start at 0 and false, and they change only through their
     * setters or direct writes. Setting other fields does not mark the bookmark modified.
     */
    public long version;
    public boolean modified;
    public boolean deleted;
    /**
     * Each bookmark gets its own Date objects at construction, and the getters hand out those same
     * mutable objects.
     */
    public Date createdDate = new Date();
    public Date updatedDate = new Date();
    public String locationId;
    /**
     * setLocation does not update locationId, and setLocationId does not touch location.
     */
    public Location location;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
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

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
