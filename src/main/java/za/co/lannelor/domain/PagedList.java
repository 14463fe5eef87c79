/*
 * Carries one page of items from a paged call, with its page number, a page size field and the
 * total. limit can be set but has no getter, so it is read through the public field.
 */
package za.co.lannelor.domain;

import java.util.List;

/**
 * One page of results from a paged API call. page counts from 1.
 */
public class PagedList<T> {
    public List<T> items;
    public int page;
    public int limit;
    public int total;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
