/*
 * Holds one highlight with its colour, maker, asset and location, plus the same sync fields as
 * Bookmark, and answers whether the signed-in user made it. Every field type shown here is
 * Serializable: String, Date, Location and primitives. A highlight can therefore be written out as
 * one object together with its Location.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

import za.co.lannelor.LannelorApplication;

/**
 * A highlight. ownerId is the local user the row is stored for, userId the id of the user who
 * made it (as the API sends it). updated stays -2 until the highlight has been synced, and both
 * dates start at the time of creation.
 */
@SuppressWarnings("serial")
public class Highlight implements Serializable {
    public long id;
    public int ownerId;
    public String guid;
    public long updated = -2;
    public String color;
    /**
     * userId is text as the API sends it, so isOwner compares it as text rather than as a number.
     */
    public String userId;
    public String userName;
    public String imageUrl;
    public String assetId;
    public String locationId;
    public long version;
    public boolean deleted;
    public boolean modified;
    public Date createdDate = new Date();
    public Date updatedDate = new Date();
    public Location location;
    /**
     * note has a setter but no getter, so it can only be read through the public field. It is
     * separate from the Note type, and nothing here links the two.
     */
    public String note;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * True when the signed-in user made this highlight.
     */
    public boolean isOwner() {
        // The signed-in id is turned into text and compared exactly. Id 42 gives "42", which
        // matches a userId of "42" but not "042" or " 42", and a null userId gives false.
        return String.valueOf(LannelorApplication.getAuthCredentials().getUserId()).equals(userId);
    }
}
