/*
 * Holds the signed-in user's copy of one product, including which product and entity it belongs to
 * and where its file and image are stored. It also tracks the download's id, URL, size and byte
 * progress, plus a status from STATUS. Further fields carry a package name, version code and
 * version name, and the product's document type. getFile turns the stored path into a File on
 * demand. The two setFilePath overloads let callers store either a path or a File.
 */
package za.co.lannelor.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * The signed-in user's copy of a product: where its file is stored and how far its download has
 * come. UserLibraryItem is Serializable, so any field added later must itself be Serializable.
 */
@SuppressWarnings("serial")
public class UserLibraryItem implements Serializable {

    /**
     * status holds one of these constants. If anything records ordinal() rather than name(),
     * adding or reordering constants changes what the stored values mean.
     */
    public enum STATUS {
        AVAILABLE, PENDING, PENDING_AUTOMATICALLY, DOWNLOADING, DOWNLOADING_AUTOMATICALLY,
        PROCESSING, COMPLETE, ERROR
    }

    public long id;
    /**
     * updated starts at -2 like the other synced types, and dateCreated is set when the object is
     * constructed.
     */
    public long updated = -2;
    public int userId;
    public long productId;
    public long entityId;
    public String label;
    public String filePath;
    public String imageUrl;
    public String storedImage;
    public String downloadUrl;
    /**
     * downloadSize is an int, so it stops at 2,147,483,647, while downloadBytes and
     * downloadTotalBytes are longs. A fraction done can be found as downloadBytes /
     * downloadTotalBytes once the total is non-zero; for example, 5,000,000 of 20,000,000 bytes
     * gives 0.25.
     */
    public int downloadSize;
    public long downloadId;
    public int entitlementId;
    /**
     * status has no default and stays null until set.
     */
    public STATUS status;
    public Date dateCreated = new Date();
    public boolean encrypted;
    public String packageName;
    public int packageVersionCode;
    public String packageVersionName;
    public long downloadBytes;
    public long downloadTotalBytes;
    public Product.DOCUMENT_TYPE documentType;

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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Stores the absolute path, so a relative File is resolved against the current working
     * directory at the time of the call. A null file throws NullPointerException.
     */
    public void setFilePath(File file) {
        this.filePath = file.getAbsolutePath();
    }

    /**
     * The stored file, whether or not it exists yet, or null while no path is set.
     */
    public File getFile() {
        // Builds a new File from filePath on each call, so a path stored by either setFilePath
        // shows up on the next call.
        return filePath != null ? new File(filePath) : null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStoredImage() {
        return storedImage;
    }

    public void setStoredImage(String storedImage) {
        this.storedImage = storedImage;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(int entitlementId) {
        this.entitlementId = entitlementId;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPackageVersionCode() {
        return packageVersionCode;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        this.packageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return packageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        this.packageVersionName = packageVersionName;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public long getDownloadTotalBytes() {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(long downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    public Product.DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    public void setDocumentType(Product.DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }
}
