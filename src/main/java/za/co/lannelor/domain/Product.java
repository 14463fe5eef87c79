/*
 * A serializable record of one downloadable item, holding metadata, download and print fields, and
 * loan, licence or early-access state. Most members are plain accessors; setETag and setContentId
 * store an empty string in place of null. configureEntitlementBadge picks a badge text and colour
 * from assetType and the dates. For "user" assets it gets the expiry from getLicenseExpiryDate,
 * which looks up LicenceKeyRepo by the current user's id and entityId. removeLicense deletes by
 * that same user and entity pair.
 */
package za.co.lannelor.domain;

import android.graphics.Color;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.util.DateUtil;

@SuppressWarnings("serial")
public class Product implements Serializable {
	
	public enum DOCUMENT_TYPE {
        EPUB, PDF, AUDIO, VIDEO, APP, SNAP, TEXT,
        LINK, IMAGE, UNSUPPORTED
	}

    public long id;
	public String productDescription;
	/**
	 * Defaults to PDF until setDocumentType is called.
	 */
	public DOCUMENT_TYPE documentType = DOCUMENT_TYPE.PDF;
	public Integer productDownloadStatus;
	public Integer productDownloadSize;
	public String productDownloadURL;
	public String productImageURL;
	public String storedImage;
	public String name;
	public String label;

    public long entityId;
    public String authors;
    public String category;
    public String language;
    public String edition;
    public String printLength;
    public String copyright;
    public String referenceCode;
    public String publisher;
    public Date lastModified = null;
    public String assetType;
    public boolean archived = false;
    public boolean canPrint = false;
    public double maxPrintPercent = 0;
    public long updated = -2;
    public int licenseDays = 0;
    public String ISBN;
    // Etag literal
    public String eTag = "";
    public String contentId;

    public Date expiryDate = null;
    // Return information
    public boolean returned = false;
    public Date returnDate = null;
	
	public Product () {}

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

    public DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }

	public Integer getProductDownloadStatus() {
		return productDownloadStatus;
	}

	public void setProductDownloadStatus(Integer productDownloadStatus) {
		this.productDownloadStatus = productDownloadStatus;
	}

	public String getProductDownloadURL() {
		return productDownloadURL;
	}

	public void setProductDownloadURL(String productDownloadURL) {
		this.productDownloadURL = productDownloadURL;
	}

	public String getProductImageURL() {
		return productImageURL;
	}

	public void setProductImageURL(String productImageURL) {
		this.productImageURL = productImageURL;
	}

    public String getStoredImage() {
        return storedImage;
    }

    public void setStoredImage(String storedImage) {
        this.storedImage = storedImage;
    }


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getLabel() {
        return label;
    }

    /**
     * Labels over 30 characters are cut to their first 28 plus "...", so a 40-character label
     * becomes 31 characters; labels of 30 or fewer are returned unchanged. label must be non-null.
     */
    public String getShortLabel() {
        String lbl = label;
        if(label.length() > 30){ //Give substring
            lbl = label.substring(0,28) + "...";
        }
        return lbl;
    }

	public void setLabel(String label) {
		this.label = label;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public Integer getProductDownloadSize() {
		return productDownloadSize;
	}

	public void setProductDownloadSize(Integer productDownloadSize) {
		this.productDownloadSize = productDownloadSize;
	}

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getPrintLength() {
        return printLength;
    }

    public void setPrintLength(String printLength) {
        this.printLength = printLength;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isCanPrint() {
        return canPrint;
    }

    public void setCanPrint(boolean canPrint) {
        this.canPrint = canPrint;
    }

    public double getMaxPrintPercent() {
        return maxPrintPercent;
    }

    public void setMaxPrintPercent(double maxPrintPercent) {
        this.maxPrintPercent = maxPrintPercent;
    }

    public int getLicenseDays() {
        return licenseDays;
    }

    public void setLicenseDays(int licenseDays) {
        this.licenseDays = licenseDays;
    }

    public String getISBN() {
        return this.ISBN;
    }

    public void setISBN(String isbn) {
        this.ISBN = isbn;
    }

    public String getETag() {
        return this.eTag;
    }

    public void setETag(String value) {
        // A null argument is stored as an empty string.
        this.eTag = (value == null) ? "" : value;
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(String value) {
        // Null becomes an empty string here, but the field itself starts as null, so getContentId
        // returns null until this setter is called.
        this.contentId = (value == null) ? "" : value;
    }

    public Date getExpiryDate() {
        return this.expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getReturnDate() {
        return this.returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public boolean isReturned() {
        return returned;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    /**
     * Sets the badge text and background colour from assetType, compared ignoring case; assetType
     * must be non-null. All three colours use alpha 204 of 255. color starts at 0, which is fully
     * transparent, and message starts empty. An unmatched assetType, or a "user" asset with
     * licenseDays of 0 or less, leaves the badge blank and transparent.
     */
    public void configureEntitlementBadge(TextView entitlementBadge) {
        int color = 0;
        String message = "";
        final int appGreen = Color.argb(204, 183, 207, 59);
        final int appYellow = Color.argb(204, 254, 186, 8);
        final int appRed = Color.argb(204, 220, 53, 69);

        if (this.assetType.equalsIgnoreCase("library")) {
            // Book is only valid for it's loan lifetime
            if (!this.returned) {
                // returnDate serves both as the loan due date and as the date shown once returned.
                // Fewer than 14 days left shows yellow with the due date; for example, 5 days
                // gives "Returns on: …" and 20 days gives "On Loan: 20 Days left" in green.
                long daysLeft = DateUtil.daysUntil(this.returnDate);
                if (daysLeft < 14) {
                    color = appYellow;
                    message = "Returns on: " + DateUtil.dueDateFormat(this.returnDate);
                } else {
                    color = appGreen;
                    message = "On Loan: " + daysLeft + " Days left";
                }
            } else {
                color = appRed;
                message = "Returned on " + DateUtil.dueDateFormat(this.returnDate);
            }
        } else {
            // A definable lifetime for the book
            if (this.assetType.equalsIgnoreCase("user")) {
                // licenseDays only gates the badge; the expiry itself comes from the licence key.
                // If no key is found, the badge reads "Purchased" in green.
                if (this.licenseDays > 0) {
                    Date expires = getLicenseExpiryDate();
                    if (expires != null) {
                        long daysLeft = DateUtil.daysUntil(expires);

                        // License Expired
                        if (daysLeft <= 0) {
                            message = "Expired";
                            color = appRed;
                        } else {
                            // Warn user that book will expiry shortly
                            if (daysLeft < 14) {
                                color = appYellow;
                                message = "Close to expiry - " + daysLeft + " Days Left";
                            } else {
                                // Notify the user of the expiry
                                color = appGreen;
                                message = "Expires " + DateUtil.dueDateFormat(expires);
                            }
                        }
                    } else {
                        color = appGreen;
                        message = "Purchased";
                    }
                }
                // Early Access to a book expires at the expiry date
            } else if (this.assetType.equalsIgnoreCase("early_access")) {
                // The cutoff here is "more than 14", unlike the "user" branch, so exactly 14 days
                // shows yellow "Purchase soon -  14 Days left". 0 or fewer shows red.
                long daysLeft = DateUtil.daysUntil(this.expiryDate);

                // More than two weeks left
                if (daysLeft > 14) {
                    color = appGreen;
                    message = "Early access until " + DateUtil.dueDateFormat(this.expiryDate);

                } else {
                    // Less than two weeks left
                    if (daysLeft <= 0) {
                        color = appRed;
                        message = "Purchase Needed";
                    } else {
                        color = appYellow;
                        message = "Purchase soon -  " + daysLeft + " Days left";
                    }
                }
            } else if (this.assetType.equalsIgnoreCase("resource")) {
                color = appGreen;
                message = "Resource";
            }
        }

        // Applied once at the end, so every branch only needs to choose color and message.
        entitlementBadge.setText(message);
        entitlementBadge.setBackgroundColor(color);
    }

    /**
     * Reads the user id from the credentials held by LannelorApplication and returns null when no
     * key matches that user and this entityId.
     */
    public Date getLicenseExpiryDate() {
        LicenceKey regKey;

        regKey = LicenceKeyRepo.findOneByUserIdAndEntityId(LannelorApplication.getAuthCredentials().getUserId(), this.getEntityId());
        if (regKey == null) { return null; }

        return regKey.getExpires();
    }

    public long getEntityId() {
        return this.entityId;
    }

    /**
     * Targets the same user and entity pair that getLicenseExpiryDate reads.
     */
    public void removeLicense() {
        LicenceKeyRepo.removeOneByUserIdAndEntityId(LannelorApplication.getAuthCredentials().getUserId(), this.getEntityId());
    }

}
