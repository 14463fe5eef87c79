/**
 * Stand-in for epublib's Resource (epublib is not served here): one file of the book, its manifest
 * id, href (relative to the package document once the book is read), media type and the id of its
 * media overlay.
 */
package nl.siegmann.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

import nl.siegmann.epublib.service.MediatypeService;

public class Resource implements Serializable {
    public String id;
    public String title;
    public String href;
    public MediaType mediaType;
    public String inputEncoding = "UTF-8";
    public String mediaOverlay;
    public byte[] data;

    public Resource(byte[] data, String href) {
        this.data = data;
        this.href = href;
        this.mediaType = MediatypeService.determineMediaType(href);
    }

    public byte[] getData() throws IOException {
        return data;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(getData());
    }

    /**
     * Decodes the data with the input encoding (UTF-8 unless set).
     */
    public Reader getReader() throws IOException {
        return new InputStreamReader(getInputStream(), inputEncoding == null ? "UTF-8" : inputEncoding);
    }

    public long getSize() {
        return data == null ? 0 : data.length;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setInputEncoding(String inputEncoding) {
        this.inputEncoding = inputEncoding;
    }

    /**
     * The manifest id of the SMIL document that narrates this resource, or null.
     */
    public String getMediaOverlay() {
        return mediaOverlay;
    }

    public void setMediaOverlay(String mediaOverlay) {
        this.mediaOverlay = mediaOverlay;
    }

    @Override
    public String toString() {
        return "Resource{id=" + id + ", href=" + href + ", mediaType=" + mediaType + ", size=" + getSize() + "}";
    }
}
