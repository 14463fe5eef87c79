package za.co.lannelor.domain;

import java.util.Date;

/**
 * The signed-in user's right to one product, keyed by the product's entity id. Two entitlements
 * are equal when entity id and user id match, whatever their row ids, so a list fetched from the
 * API can be compared with the stored rows.
 */
public class Entitlement {
    public long id;
    public long updated = -2;
    public int userId;
    public String productName;
    public long entityId;
    public Date dateCreated = new Date();

    public Entitlement() {}

    public Entitlement(Product product, int userId) {
        this.userId = userId;
        this.productName = product.getName();
        this.entityId = product.getEntityId();
    }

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

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Entitlement)) return false;
        Entitlement that = (Entitlement) o;
        return entityId == that.entityId && userId == that.userId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(entityId).hashCode() + userId;
    }
}
