package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * The licence key of one entity for one user, as the licence server issued it. A key that could
 * not be had carries the reason in error instead.
 */
@SuppressWarnings("serial")
public class LicenceKey implements Serializable {
    public int id;
    public int userId;
    public long entityId;
    public String licenceKey;
    public Date expires;
    public String error;

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean hasErrors() {
        return error != null;
    }
}
