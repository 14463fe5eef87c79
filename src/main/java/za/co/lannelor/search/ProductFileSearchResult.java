package za.co.lannelor.search;

import android.text.SpannableString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One search hit group: where it is (the query for PDF, the spine item id for EPUB), its page,
 * a label and the highlighted snippets. It travels in the search screen's result Intent, so it is
 * Serializable; the snippets are Spannables, which are not, so they are written as their text.
 */
@SuppressWarnings("serial")
public class ProductFileSearchResult implements Serializable {

    public String location;
    public int page;
    public String label;
    public transient List summary = new ArrayList<>();

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List getSummary() {
        return summary;
    }

    public void setSummary(List summary) {
        this.summary = summary;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<String> texts = new ArrayList<>();
        for (Object snippet : summary) {
            texts.add(String.valueOf(snippet));
        }
        out.writeObject(texts);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        summary = new ArrayList<>();
        for (String text : (List<String>) in.readObject()) {
            summary.add(new SpannableString(text));
        }
    }
}
