package za.co.lannelor.domain;

/**
 * One entry of a flattened table of contents: the reader's own entry object and its nesting
 * level, 0 for the top.
 */
public class TocItem {
    public Object item;
    public int level;

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
