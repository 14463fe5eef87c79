/**
 * Stand-in for epublib's LazyResource as the tree uses it (epublib is not served here): a zip
 * entry read only when asked for, passed through the cipher when one is given (an entry listed in
 * META-INF/encryption.xml). getSize() is the entry's stored size, not the decrypted length.
 */
package nl.siegmann.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.util.IOUtil;

public class LazyResource extends Resource {
    public final transient ZipFile zipFile;
    public final transient ZipEntry zipEntry;
    public final transient Cipher cipher;
    public final long cachedSize;

    public LazyResource(ZipFile zipFile, ZipEntry zipEntry, String href, Cipher cipher) {
        super(null, href);
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        this.cipher = cipher;
        this.cachedSize = zipEntry.getSize();
    }

    /**
     * Reads (and decrypts) the entry on first use and keeps the result.
     */
    @Override
    public synchronized byte[] getData() throws IOException {
        if (data == null) {
            byte[] stored;
            try (InputStream in = zipFile.getInputStream(zipEntry)) {
                stored = IOUtil.toByteArray(in, (int) cachedSize);
            }
            if (cipher != null) {
                // One cipher serves every encrypted entry, and doFinal is not thread-safe.
                synchronized (cipher) {
                    try {
                        stored = cipher.doFinal(stored);
                    } catch (Exception e) {
                        throw new IOException("Could not decrypt " + href, e);
                    }
                }
            }
            data = stored;
        }
        return data;
    }

    /**
     * An entry stored in the clear that was not read yet is streamed from the zip without keeping
     * it.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        synchronized (this) {
            if (data != null || cipher != null) {
                return new ByteArrayInputStream(getData());
            }
        }
        return zipFile.getInputStream(zipEntry);
    }

    @Override
    public long getSize() {
        return cachedSize;
    }
}
