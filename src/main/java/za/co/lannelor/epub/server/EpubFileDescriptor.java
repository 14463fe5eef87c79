/*
 * Carries one file from the book: its open input stream, href, MIME type and size, with getters
 * for only the stream and the MIME type.
 */
package za.co.lannelor.epub.server;

import java.io.InputStream;

public class EpubFileDescriptor {

    public InputStream inputStream;
    public String href;
    public String mime;
    public long size;

    public EpubFileDescriptor(InputStream inputStream, String href, String mime, long size) {
        this.inputStream = inputStream;
        this.href = href;
        this.mime = mime;
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getMime() {
        return mime;
    }
}
