/*
 * Reads entries from a zip file and caches each one's bytes in memory. Entries listed as encrypted
 * in META-INF/encryption.xml are decrypted with the supplied cipher; all others are returned as
 * stored. The constructor loads that list before any read. getInputStream and getData serve from
 * the cache and call getDecryptedData only when an entry is missing, so the zip and cipher are
 * used once per entry.
 */
package za.co.lannelor.drm.snap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.util.IOUtil;

import timber.log.Timber;

import za.co.lannelor.epub.util.EncryptionParser;

public class EncryptedSnapReader {
    public final Cipher cipher;
    public final ZipFile zipFile;

    /**
     * Maps entry names to SnapEntry objects; entries are never evicted while the reader lives.
     */
    public final HashMap snapEntries;
    public List encryptedFiles;

    public EncryptedSnapReader(Cipher cipher, ZipFile zipFile) {
        this.cipher = cipher;
        this.zipFile = zipFile;

        loadEncryptedFiles();

        snapEntries = new HashMap();
    }

    public final void loadEncryptedFiles() {
        EncryptionParser encryptionParser = new EncryptionParser("META-INF/encryption.xml", "encrypted-data");
        encryptedFiles = encryptionParser.readEncryptionList(this.zipFile);
    }

    public InputStream getInputStream(String file) {
        return new ByteArrayInputStream(getData(file));
    }

    /**
     * An entry whose data comes back null is still cached, so later calls return null without
     * reading the zip again.
     */
    public final byte[] getData(String entry) {
        SnapEntry snapEntry = (SnapEntry) snapEntries.get(entry);

        if (snapEntry == null) {
            Timber.v("Initializing resource " + entry);
            snapEntry = getDecryptedData(entry);

            if (snapEntry.data == null) {
                Timber.w("Could not load the contents of entry " + entry);
            }

            snapEntries.put(entry, snapEntry);
        }

        return snapEntry.data;
    }

    public final SnapEntry getDecryptedData(String entry) {
        SnapEntry snapEntry = new SnapEntry();
        ZipEntry zipEntry = this.zipFile.getEntry(entry);

        // The zip's recorded size is cast to int and passed to toByteArray as the expected length.
        snapEntry.cachedSize = zipEntry.getSize();

        byte[] entryData;

        try (InputStream is = this.zipFile.getInputStream(zipEntry)) {
            entryData = IOUtil.toByteArray(is, (int) snapEntry.cachedSize);

            // Only names found in the encryption list pass through doFinal; each call decrypts the
            // whole entry in one step.
            if (encryptedFiles.contains(entry)) {
                entryData = this.cipher.doFinal(entryData);
            }

            snapEntry.data = entryData;

            Timber.v("Reading encrypted data " + snapEntry.cachedSize + "bytes");
        } catch (Exception exception) {
            // Any failure while reading or decrypting is wrapped in an IOException naming the
            // entry and rethrown without a throws clause.
            throw sneakyThrow(new IOException("Unable decrypt contents of entry " + entry, exception));
        }

        return snapEntry;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Non-static inner class holding one cached entry's size and bytes.
     */
    public class SnapEntry {

        public long cachedSize;

        public byte[] data;
    }
}
