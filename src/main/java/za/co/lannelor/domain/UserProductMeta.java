/*
 * Holds one user's saved state for one product. The row id can be set from a number or from its
 * text form.
 */
package za.co.lannelor.domain;

/**
 * Per-user state of a product, such as the last reading position.
 */
public class UserProductMeta {
    public long id;
    public int userId;
    /**
     * updated starts at -2 like the other synced types and changes only through setUpdated or a
     * direct write.
     */
    public long updated = -2;
    public long productId;
    public String productName;
    public String lastPosition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Takes the row id as the text a provider URI carries it in.
     */
    public void setId(String id) {
        // Parses with Long.parseLong, so "17" gives 17. A null or non-numeric text such as "abc"
        // throws NumberFormatException and leaves id unchanged.
        this.id = Long.parseLong(id);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(String lastPosition) {
        this.lastPosition = lastPosition;
    }
}
