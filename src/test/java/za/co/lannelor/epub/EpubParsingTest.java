/*
 * Builds small EPUB zip files in temp files and reads them with the app's EpubReader through
 * EpubZipFile. It then checks what the reader derives from them: spine order and linearity, cover
 * choice, decoded hrefs, a table of contents flattened with nesting levels by EpubUtil.getToc,
 * fixed layout from OPF metadata or display options, and the page list. The Package JSON that the
 * reader page receives is checked too. The static helpers zip, container, read and ids are shared
 * by all three tests, and each test writes its own book.
 */
package za.co.lannelor.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.PageList;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.lannelor.domain.TocItem;
import za.co.lannelor.epub.readium.model.Package;
import za.co.lannelor.epub.util.EpubReader;
import za.co.lannelor.epub.util.EpubZipFile;

/** How a book is read: its folder fixed, spine, cover, table of contents, rendition and page-list. */
@RunWith(RobolectricTestRunner.class)
public class EpubParsingTest {

    /**
     * A minimal XHTML body with one paragraph whose id is "p"; the TOC and page-list entries use
     * "#p" as their fragment.
     */
    static final String XHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p id=\"p\">text</p></body></html>";

    /** A zip of name, content pairs; a name ending in '/' is a folder entry. */
    static File zip(String... entries) throws Exception {
        // Entries come in name, content pairs, so an odd count would index past the array. A
        // folder entry such as "book/" with empty content is written as a zero-byte entry.
        File file = File.createTempFile("book", ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    static String container(String opf) {
        // Writes a container.xml whose single rootfile points at the given OPF path, which is how
        // the reader finds the package.
        return "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"" + opf + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
    }

    static Book read(File file) throws Exception {
        // Reads lazily with UTF-8 as the encoding; the Robolectric application supplies the
        // context that EpubZipFile needs.
        return new EpubReader().readEpubLazy(new EpubZipFile(file, RuntimeEnvironment.getApplication()), "UTF-8");
    }

    static List<String> ids(Book book) {
        // Lists the spine's resource ids in reading order, non-linear items included.
        List<String> ids = new ArrayList<>();
        for (SpineReference reference : book.getSpine().getSpineReferences()) {
            ids.add(reference.getResourceId());
        }
        return ids;
    }

    /** An EPUB 2 packed inside a folder, with a guide cover, a non-linear item, an encoded href and a nested NCX. */
    @Test
    public void readsAnEpub2InAFolderWithItsNcxAndGuideCover() throws Exception {
        // The whole book sits under a "book/" folder, so the reader must find META-INF inside that
        // folder. The manifest uses a percent-encoded href and a stylesheet outside OPS, and the
        // NCX nests navPoint b inside a.
        File file = zip("book/", "", "book/META-INF/", "", "book/mimetype", "application/epub+zip",
                "book/META-INF/container.xml", container("OPS/package.opf"),
                "book/OPS/package.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"notes\" href=\"Text/notes.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"one\" href=\"Text/chapter%201.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"cover\" href=\"Text/cover.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"css\" href=\"../Styles/book.css\" media-type=\"text/css\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"cover\"/><itemref idref=\"one\"/>"
                        + "<itemref idref=\"notes\" linear=\"no\"/></spine>"
                        + "<guide><reference type=\"cover\" href=\"Text/cover.xhtml\"/></guide></package>",
                "book/OPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                        + "<navPoint id=\"a\"><navLabel><text>Part  One</text></navLabel><content src=\"Text/cover.xhtml\"/>"
                        + "<navPoint id=\"b\"><navLabel><text>Chapter 1</text></navLabel><content src=\"Text/chapter%201.xhtml#p\"/></navPoint>"
                        + "</navPoint><navPoint id=\"c\"><navLabel><text>Notes</text></navLabel><content src=\"Text/notes.xhtml\"/></navPoint>"
                        + "</navMap></ncx>",
                "book/OPS/Text/cover.xhtml", XHTML, "book/OPS/Text/chapter 1.xhtml", XHTML, "book/OPS/Text/notes.xhtml", XHTML,
                "book/Styles/book.css", "p {}");
        Book book = read(file);
        // The spine follows the itemref order; the notes item stays at index 2 but is marked
        // non-linear.
        assertEquals(List.of("cover", "one", "notes"), ids(book));
        assertFalse(book.getSpine().getSpineReferences().get(2).isLinear());
        // The guide's cover reference resolves, through its href, to the manifest item "cover".
        assertEquals("cover", book.getCoverPage().getId());
        // Manifest hrefs are stored decoded: "chapter%201" becomes "chapter 1". The "../Styles"
        // href stays as written.
        assertEquals("one", book.getResources().getByHref("Text/chapter 1.xhtml").getId());
        assertEquals("css", book.getResources().getByHref("../Styles/book.css").getId());
        // With no rendition metadata the layout is reflowable, and with no page list the book has
        // no defined page breaks.
        assertFalse(book.getMetadata().getRenditionLayout().isFixedLayout());
        assertFalse(book.hasDefinedPageBreaks());

        // The flattening is depth-first: Part One (level 0), its child Chapter 1 (level 1), then
        // Notes (level 0). The label "Part  One" with two spaces must come out as "Part One".
        List toc = EpubUtil.getToc(book);
        assertEquals(3, toc.size());
        String[] titles = {"Part One", "Chapter 1", "Notes"};
        int[] levels = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            TocItem item = (TocItem) toc.get(i);
            assertEquals(titles[i], ((TOCReference) item.getItem()).getTitle());
            assertEquals(levels[i], item.getLevel());
        }
        TOCReference chapter = (TOCReference) ((TocItem) toc.get(1)).getItem();
        // The NCX src "Text/chapter%201.xhtml#p" is split: the resource href is decoded and "p"
        // becomes the fragment id.
        assertEquals("Text/chapter 1.xhtml", chapter.getResource().getHref());
        assertEquals("p", chapter.getFragmentId());

        // The Package JSON keeps the non-linear flag as the string "no" and uses the decoded href.
        JSONArray spine = new Package(book).toJSON().getJSONObject("spine").getJSONArray("items");
        assertEquals("no", spine.getJSONObject(2).getString("linear"));
        assertEquals("Text/chapter 1.xhtml", spine.getJSONObject(1).getString("href"));
    }

    /** An EPUB 3 with a nav document (toc and page-list), no NCX, no guide and a fixed layout. */
    @Test
    public void readsAnEpub3NavPageListAndFixedLayout() throws Exception {
        // An EPUB 3 at the zip root, with the nav document marked properties="nav" and a spine
        // that puts p2 before p1.
        File file = zip("mimetype", "application/epub+zip", "META-INF/container.xml", container("EPUB/package.opf"),
                "EPUB/package.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata>"
                        + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">none</meta>"
                        + "</metadata><manifest>"
                        + "<item id=\"nav\" href=\"xhtml/nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"p1\" href=\"xhtml/p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p2\" href=\"xhtml/p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "</manifest><spine><itemref idref=\"p2\"/><itemref idref=\"p1\"/></spine></package>",
                "EPUB/xhtml/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                        + "<nav epub:type=\"toc\"><ol><li><a href=\"p2.xhtml\">Start</a><ol><li><a href=\"p1.xhtml#p\">Inside</a></li></ol></li></ol></nav>"
                        + "<nav epub:type=\"page-list\"><ol><li><a href=\"p2.xhtml#p\">i</a></li><li><a href=\"p1.xhtml\">1</a></li></ol></nav>"
                        + "</body></html>",
                "EPUB/xhtml/p1.xhtml", XHTML, "EPUB/xhtml/p2.xhtml", XHTML);
        Book book = read(file);
        assertEquals(List.of("p2", "p1"), ids(book));
        // With no guide, the cover page is p2, the first spine item rather than the first manifest
        // item.
        assertEquals("p2", book.getCoverPage().getId());
        assertTrue(book.getMetadata().getRenditionLayout().isFixedLayout());
        // The Package JSON carries the raw rendition values, not the derived boolean.
        assertEquals("pre-paginated", new Package(book).toJSON().getString("rendition_layout"));
        assertEquals("none", new Package(book).toJSON().getString("rendition_spread"));

        List toc = EpubUtil.getToc(book);
        assertEquals(2, toc.size());
        assertEquals("Inside", ((TOCReference) ((TocItem) toc.get(1)).getItem()).getTitle());
        assertEquals(1, ((TocItem) toc.get(1)).getLevel());
        // The nav's "p1.xhtml#p" is relative to the nav document, so the resource href gains the
        // "xhtml/" folder.
        assertEquals("xhtml/p1.xhtml", ((TOCReference) ((TocItem) toc.get(1)).getItem()).getResource().getHref());

        assertTrue(book.hasDefinedPageBreaks());
        PageList pages = book.getPageList();
        assertEquals(2, pages.getPages().size());
        // The page list's base URL is the nav document's folder. Page 0 is "i", pointing at p2
        // with fragment "p"; label "1" is index 1, and an unknown label gives null.
        assertEquals("xhtml/", pages.getBaseUrl());
        assertEquals("p", pages.getPage(0).getFragmentId());
        assertEquals("p2", pages.getPage(0).getResource().getId());
        assertEquals(1, pages.getPageForLabel("1").getIndex());
        assertNull(pages.getPageForLabel("2"));
        JSONArray elements = new JSONArray(pages.getHtmlElementsAsJson());
        // The regex allows other attributes around href in the anchor markup returned as JSON.
        assertTrue(elements.getString(0), elements.getString(0).matches("<a[^>]* href=\"p2.xhtml#p\"[^>]*>i</a>"));
    }

    /** The display options file of older fixed layout books. */
    @Test
    public void takesFixedLayoutFromTheDisplayOptions() throws Exception {
        // No rendition metadata and no guide, so fixed layout can come only from the
        // display-options file.
        String opf = "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest>"
                + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"a\"/></spine></package>";
        for (String value : new String[]{"true", "1", "false"}) {
            Book book = read(zip("META-INF/container.xml", container("content.opf"), "content.opf", opf, "a.xhtml", XHTML,
                    "META-INF/com.apple.ibooks.display-options.xml", "<display_options><platform name=\"*\">"
                            + "<option name=\"specified-fonts\">true</option><option name=\"fixed-layout\">" + value
                            + "</option></platform></display_options>"));
            // The expected value is !value.equals("false"): "true" and "1" give a fixed layout and
            // "false" does not. The value itself is the failure message, so a failing case names
            // itself.
            assertEquals(value, !value.equals("false"), book.getMetadata().getRenditionLayout().isFixedLayout());
            assertNotNull(book.getCoverPage());
        }
    }
}
