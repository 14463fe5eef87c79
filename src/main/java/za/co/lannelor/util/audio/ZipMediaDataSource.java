/*
 * Reads an entry from an archive that the caller opened and owns. Close is not overridden, so it
 * closes only the entry stream and the caller must close the archive.
 */
package za.co.lannelor.util.audio;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

public class ZipMediaDataSource extends InputStreamDataSource {

    @SneakyThrows
    public ZipMediaDataSource(final ZipFile zipFile, final ZipEntry zipEntry) {
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        inputStream = zipFile.getInputStream(zipEntry);
    }
}
