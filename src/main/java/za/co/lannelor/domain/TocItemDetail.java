package za.co.lannelor.domain;

/**
 * A PDF table of contents entry: the page it points to and its title.
 */
public class TocItemDetail {
    public int page;
    public String title;

    public TocItemDetail(int page, String title) {
        this.page = page;
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }
}
