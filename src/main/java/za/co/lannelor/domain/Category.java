package za.co.lannelor.domain;

/**
 * A library category. name is the key matched against the API ("ebooks", "library",
 * "resources"), label the text shown. count is filled only by CategoryRepo.findAllWithCounts.
 */
public class Category {
    public long id;
    public String label;
    public String name;
    public int count;

    public Category() {}

    public Category(long id, String label, String name) {
        this.id = id;
        this.label = label;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
