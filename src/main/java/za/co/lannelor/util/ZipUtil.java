package za.co.lannelor.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.lang.StringUtils;

/**
 * A convenience class for using Zip utilities
 */
public abstract class ZipUtil {

    /**
     * Finds a Zip entry in a Zip file
     * @param source The source file
     * @param possibilities A list of possible file names to be found
     * @return The entry if it exists, null otherwise
     */
    public static ZipEntry findZipEntry(final ZipFile source, final List<String> possibilities) {

        ZipEntry result = null;
        Enumeration<? extends ZipEntry> entries = source.entries();
        ZipEntry current = null;
        boolean found = false;

        // Stops at the first entry, in archive order, whose name matches any possibility, ignoring
        // case. An empty list or an empty archive yields null.
        while (entries.hasMoreElements()) {
            current = entries.nextElement();
            for (String possibility : possibilities) {
                if (StringUtils.equalsIgnoreCase(current.getName(), possibility)) {
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        // The flag is needed because current still holds the last entry examined even when nothing
        // matched.
        if (found) {
            result = current;
        }
        return result;
    }
    /**
     * Zips a directory using the zip4j library.
     *
     * @param sourceDir the directory to be zipped
     * @param targetZipFile the target Zip file to be produced
     */
    @SneakyThrows
    public static void zipDir(final File sourceDir, final File targetZipFile) {

        // These checks run before zip4j is called, so the caller gets a message naming the path.
        if(!sourceDir.exists()) {
            throw new IOException("Directory to zip doesn't exist: "+sourceDir);
        }
        if(!sourceDir.isDirectory()) {
            throw new IOException("Not a dir, not zipping: " + sourceDir);
        }

        final ZipParameters params = new ZipParameters();
        params.setCompressionMethod(8);   // deflate
        params.setCompressionLevel(3);
        params.setIncludeRootFolder(false);   // e.g. zipping folder A which contains test: false - no A folder in zip, true - there is A folder in zip

        final net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(targetZipFile);
        zipFile.addFolder(sourceDir, params);
        zipFile.getFile();
    }
}
