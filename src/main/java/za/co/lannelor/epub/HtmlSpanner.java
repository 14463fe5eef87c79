package za.co.lannelor.epub;

import java.io.IOException;
import java.io.Reader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Renders an HTML document to the text a reader sees, for searching.
 */
public class HtmlSpanner {

    /**
     * Returns the text of the document's body with its whitespace collapsed; block elements are
     * separated by a space. Markup, scripts and styles give no text.
     */
    public String fromHtml(Reader reader) throws IOException {
        StringBuilder html = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        try {
            while ((read = reader.read(buffer)) != -1) {
                html.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        Document document = Jsoup.parse(html.toString());
        return document.body().text();
    }
}
