/*
 * Holds one discovered box as public fields with getters and setters. Nothing here checks the
 * format of the address.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A SnappBox found on the network: its identifier, address and last health status.
 */
public class SnappBox {
    public long id;
    public String identifier;
    public String address;
    /**
     * status is a bare int that starts at 0, and this class gives no names to its values.
     */
    public int status;
    /**
     * Set when the object is constructed, so unless overwritten it records when this object was
     * created.
     */
    public Date createdDate = new Date();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
