package za.co.lannelor.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubPreProcessor;
import za.co.lannelor.epub.server.EpubServer;

/** How the reader's loopback server finds a requested file and prepares its HTML. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadiumPage.class)
public class EpubServerTest {
    static final String PAGE = "<html><head><title>t</title></head><body>Leaving Port</body></html>";
    /**
     * The exact text expected in HTML responses: the script tag, a newline and the original
     * </head>.
     */
    static final String MATHJAX = "<script src='/shared-js/mathjax/tex-mml-svg.js' type='text/javascript' charset='utf-8'></script>\n</head>";

    HttpURLConnection connection;

    byte[] get(String url, String range) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // HttpURLConnection throws from getInputStream at status 400 and above, so those bodies
        // are read from the error stream and a 404 still returns.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    String text(String url) throws IOException {
        return new String(get(url, null), StandardCharsets.UTF_8);
    }

    @Test
    public void servesDecodedPathsPreprocessedHtmlAssetsAndRanges() throws Exception {
        List<String> asked = new ArrayList<>();
        byte[] image = "0123456789</head>".getBytes(StandardCharsets.UTF_8);
        // The resolver records each requested path and returns a descriptor only for these two
        // paths. Each descriptor is given a size of 1, not the real length.
        EpubServer server = EpubServer.createWebServer(uri -> {
            asked.add(uri.getPath());
            switch (uri.getPath()) {
                case "Text/chapter 1.xhtml":
                    return new EpubFileDescriptor(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), uri.getPath(), "application/xhtml+xml", 1);
                case "img.png":
                    return new EpubFileDescriptor(new ByteArrayInputStream(image), uri.getPath(), "image/png", 1);
                default:
                    return null;
            }
        }, "127.0.0.1", new EpubPreProcessor());
        String base = server.getBaseUri();
        assertTrue(base, base.matches("http://127\\.0\\.0\\.1:\\d+/"));

        // The resolver gets the decoded path without its '/'; HTML gains the MathJax script, and no
        // length is taken from the descriptor's size.
        String page = text(base + "Text/chapter%201.xhtml");
        assertEquals("Text/chapter 1.xhtml", asked.get(0));
        assertEquals(PAGE.replace("</head>", "\n" + MATHJAX), page);
        assertEquals("application/xhtml+xml", connection.getContentType());
        assertNull(connection.getHeaderField("Content-Length"));

        assertArrayEquals(image, get(base + "img.png", null));
        // The range "bytes=2-4" is inclusive, so it selects offsets 2, 3 and 4 of "0123456789…",
        // which is "234", answered with 206 and "bytes 2-4/17".
        assertEquals("234", new String(get(base + "img.png", "bytes=2-4"), StandardCharsets.UTF_8));
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 2-4/17", connection.getHeaderField("Content-Range"));

        // Unknown to the book: the APK assets (Readium's page), else 404.
        assertTrue(text(base + "readium-shared-js/reader.html").contains("ReadiumSDK"));
        assertEquals("text/html", connection.getContentType());
        get(base + "missing.xhtml", null);
        assertEquals(404, connection.getResponseCode());

        // Requests in this test succeed before start() is called, and calling start() keeps the
        // same base URI.
        server.start();
        assertEquals(base, server.getBaseUri());
        server.stop();
        try {
            get(base + "img.png", null);
            fail("still serving");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void servesTheOpenBooksFilesFromItsManifestOrItsZip() throws Exception {
        Host host = new Host(null);
        Activity reader = Books.open(host, 1003);
        // The base is the URL that the reader's WebView last loaded, with reader.html removed, so
        // these requests reach the server that the open book uses.
        String base = ReadiumPage.of(reader.findViewById(R.id.reader_ctrl)).getLastLoadedUrl()
                .replace("readium-shared-js/reader.html", "");

        String chapter = text(base + "chapter1.xhtml");
        assertTrue(chapter.contains("<h1 id=\"heading1\">Source</h1>"));
        assertTrue(chapter.contains(MATHJAX));
        assertEquals("application/xhtml+xml", connection.getContentType());
        // Not in the manifest: read from the zip as it is.
        assertTrue(text(base + "META-INF/container.xml").contains("full-path=\"OEBPS/content.opf\""));
        // A PNG starts with a signature whose second byte is 'P', so the cover comes back as raw
        // image bytes.
        byte[] png = get(base + "cover.png", null);
        assertEquals("image/png", connection.getContentType());
        assertEquals('P', png[1]);
        get(base + "audio/chapter1.mp3", "bytes=0-2");
        assertEquals(206, connection.getResponseCode());
        assertEquals("audio/mpeg", connection.getContentType());
    }
}
