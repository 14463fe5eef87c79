/*
 * Extends epublib's reader so that a lazily read book is also checked for Apple's display-options
 * file. After the base class builds the Book, readAppleDisplayOptions looks for an option named
 * fixed-layout; when its text is true or 1, it marks the book's rendition layout as pre-paginated.
 * The metadata is changed in place, and errors while reading that file are logged and leave the
 * book as built.
 */
package za.co.lannelor.epub.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class EpubReader extends nl.siegmann.epublib.epub.EpubReader {

    @Override
    public Book readEpubLazy(ZipFile zipFile, String defaultHtmlEncoding) {
        Book book = super.readEpubLazy(zipFile, defaultHtmlEncoding);

        //Some extra processing to check whether it is a pre-paginated book or not
        readAppleDisplayOptions(book, zipFile, defaultHtmlEncoding);

        return book;
    }

    /**
     * A missing entry, or one that is a directory, is skipped without any change.
     */
    public final void readAppleDisplayOptions(Book book, ZipFile zipFile, String defaultHtmlEncoding) {
        try {
            ZipEntry entry = zipFile.getEntry("META-INF/com.apple.ibooks.display-options.xml");
            if (null != entry && !entry.isDirectory()) {
                Resource resource = ResourceUtil.createResource(entry, zipFile.getInputStream(entry));
                Document document = ResourceUtil.getAsDocument(resource);
                if (null != document) {
                    RenditionLayout renditionLayout = book.getMetadata().getRenditionLayout();

                    //Load the <option> elements
                    NodeList options = document.getElementsByTagName("option");

                    String name;
                    String value;
                    Node option;
                    for (int i = 0; i < options.getLength(); i++) {
                        option = options.item(i);
                        // An option without a name attribute makes getNamedItem return null and
                        // this call throw, so the catch ends the loop and later options are not
                        // read.
                        name = option.getAttributes().getNamedItem("name").getNodeValue();
                        value = option.getTextContent();

                        // Names are lowercased, so "Fixed-Layout" also matches; other option names
                        // are ignored.
                        switch (name.toLowerCase()) {
                            case "fixed-layout":
                                // parseBoolean accepts "true" in any case, so "TRUE" or "1" set
                                // the layout while "false" or "yes" leave it unchanged.
                                if (Boolean.parseBoolean(value) || value.equalsIgnoreCase("1")) {
                                    renditionLayout.setLayout("pre-paginated");
                                }
                                break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Timber.w(e, "Error parsing META-INF/com.apple.ibooks.display-options.xml");
        }
    }

}
