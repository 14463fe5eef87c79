package za.co.lannelor.epub.server;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

import nl.siegmann.epublib.util.IOUtil;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.MimeTypeUtil;

/**
 * Serves a book to the reader's WebView over HTTP on a loopback port chosen by the system.
 * Each request path (URL-decoded, without its leading '/') goes to the EpubFileResolver; HTML it
 * resolves is passed through the EpubHtmlPreprocessor. A path the resolver doesn't know is served
 * from the APK assets (the readium host page and its scripts), and otherwise answered with 404.
 * Bodies are streamed without a Content-Length, because the size a descriptor carries is the
 * stored size, which is wrong for decrypted entries. A Range request is answered with the asked
 * bytes, so audio and video can seek.
 */
public class EpubServer {

    /**
     * Finds the file for a request. uri.getPath() is the decoded path without its leading '/',
     * e.g. "OEBPS/Text/chapter 1.xhtml". Returns null when the book has no such file.
     */
    public interface EpubFileResolver {
        EpubFileDescriptor handle(Uri uri);
    }

    /**
     * Rewrites an HTML page before it is sent. fullPath is the request path, e.g.
     * "/OEBPS/Text/chapter 1.xhtml". Returns the stream to send.
     */
    public interface EpubHtmlPreprocessor {
        InputStream handle(EpubFileDescriptor descriptor, String fullPath);
    }

    public static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public final EpubFileResolver fileResolver;
    public final EpubHtmlPreprocessor htmlPreprocessor;
    public final String host;
    public final NanoHTTPD httpd;

    public EpubServer(EpubFileResolver fileResolver, String host, EpubHtmlPreprocessor htmlPreprocessor) {
        this.fileResolver = fileResolver;
        this.host = host;
        this.htmlPreprocessor = htmlPreprocessor;
        // Port 0 lets the system choose a free port, read back through getListeningPort.
        this.httpd = new NanoHTTPD(host, 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return EpubServer.this.serve(session);
            }
        };
    }

    /**
     * Returns a server already listening on host, or null when it could not be started.
     */
    public static EpubServer createWebServer(EpubFileResolver fileResolver, String host, EpubHtmlPreprocessor htmlPreprocessor) {
        EpubServer server = new EpubServer(fileResolver, host, htmlPreprocessor);
        try {
            server.start();
        } catch (IOException e) {
            Timber.w(e, "Could not start the epub server");
            return null;
        }
        return server;
    }

    /**
     * Does nothing while the server is running.
     */
    public void start() throws IOException {
        if (!httpd.isAlive()) {
            httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            Timber.d("Epub server listening on %s", getBaseUri());
        }
    }

    public void stop() {
        httpd.stop();
    }

    /**
     * e.g. "http://127.0.0.1:41234/".
     */
    public String getBaseUri() {
        return "http://" + host + ":" + httpd.getListeningPort() + "/";
    }

    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        // NanoHTTPD has already decoded the path.
        String fullPath = session.getUri();
        String path = fullPath.startsWith("/") ? fullPath.substring(1) : fullPath;

        try {
            String mimeType;
            InputStream data;

            EpubFileDescriptor descriptor = fileResolver.handle(new Uri.Builder().path(path).build());
            if (descriptor != null) {
                mimeType = descriptor.getMime();
                data = descriptor.getInputStream();
                if (htmlPreprocessor != null && mimeType != null && mimeType.contains("html")) {
                    data = htmlPreprocessor.handle(descriptor, fullPath);
                    if (data != descriptor.getInputStream()) {
                        descriptor.getInputStream().close();
                    }
                }
            } else {
                try {
                    data = LannelorApplication.one().getAssets().open(path);
                } catch (IOException e) {
                    Timber.d("Not found: %s", fullPath);
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found: " + fullPath);
                }
                mimeType = MimeTypeUtil.getMimeTypeFromFilePath(path);
            }

            String range = session.getHeaders().get("range");
            NanoHTTPD.Response response = (range != null && RANGE.matcher(range.trim()).matches())
                    ? rangeResponse(data, mimeType, range.trim())
                    : NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, mimeType, data);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (Exception e) {
            Timber.w(e, "Error serving %s", fullPath);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error serving " + fullPath);
        }
    }

    /**
     * Reads the whole body to learn its real length, then answers "bytes=start-end",
     * "bytes=start-" or "bytes=-suffixLength".
     */
    public final NanoHTTPD.Response rangeResponse(InputStream data, String mimeType, String range) throws IOException {
        byte[] bytes;
        try {
            bytes = IOUtil.toByteArray(data);
        } finally {
            data.close();
        }
        long length = bytes.length;
        Matcher matcher = RANGE.matcher(range);
        matcher.matches();
        long start;
        long end;
        if (matcher.group(1).isEmpty()) {
            long suffix = matcher.group(2).isEmpty() ? 0 : Long.parseLong(matcher.group(2));
            start = Math.max(0, length - suffix);
            end = length - 1;
        } else {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(matcher.group(2)), length - 1);
        }
        if (start >= length || start > end) {
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        long count = end - start + 1;
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType,
                new ByteArrayInputStream(bytes, (int) start, (int) count), count);
        response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        return response;
    }
}
