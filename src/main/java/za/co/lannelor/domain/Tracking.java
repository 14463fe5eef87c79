/*
 * Holds one usage event ready to store. data and meta are kept as JSON text, and nothing here
 * parses or checks that text.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A stored usage event: its name, JSON data and optional JSON meta.
 */
public class Tracking {
    public long id;
    public long userId;
    public long updated;
    /**
     * Unlike the other domain types, createdDate is not initialised, so it is null until set.
     */
    public Date createdDate;
    public String name;
    public String data;
    public String meta;

    /**
     * id, userId and updated have setters but no getters, so they are read through the public
     * fields.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
