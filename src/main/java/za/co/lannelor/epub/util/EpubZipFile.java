/*
 * Moves an EPUB's contents from a single top-level folder to the archive root before opening the
 * file as a ZipFile. The folder is found from the META-INF directory entry; its old copy in the
 * app cache is cleared, the whole archive is extracted there, and that folder is re-packed over
 * the original file with root-relative names. The cache directory is the shared workspace, so
 * these steps depend on this order.
 */
package za.co.lannelor.epub.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

// This class only exists to auto-fix a zip file that has its contents in a sub directory
public class EpubZipFile extends ZipFile {

    /**
     * fixStructure runs as the super argument, so the file on disk may be rewritten before it is
     * opened.
     */
    public EpubZipFile(File file, Context context) throws IOException, ZipException {
        super(fixStructure(file, context));
    }

    @SneakyThrows
    public static void unzip(File zipFile, Context ctx) {
        String cacheFolder = ctx.getCacheDir().getCanonicalPath();
        FileInputStream fis = new FileInputStream(zipFile);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
        try (ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream)) {
            ZipEntry ze;

            int count;
            byte[] buffer = new byte[8192];

            while ((ze = zipInputStream.getNextEntry()) != null) {
                String filename = ze.getName();
                File file = new File(cacheFolder, filename);

                // The entry must stay inside the cache folder itself, not a sibling with the same prefix
                String canonicalPath = file.getCanonicalPath();
                if (!canonicalPath.equals(cacheFolder)
                        && !canonicalPath.startsWith(cacheFolder + File.separator)) {
                    throw new SecurityException("Zip Path Traversal Vulnerability"
                            + file.getCanonicalPath());
                }

                // Parent folders are created even for file entries, since an archive need not list
                // its directories.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }

                if (ze.isDirectory()) continue;

                try (FileOutputStream fout = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry rather than the archive, so
                    // each file gets only its own bytes.
                    while ((count = zipInputStream.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                }
            }
        }
    }

    @SneakyThrows
    public static void zipFiles(File[] files, String strRelativePath, ZipOutputStream os) {
        byte[] buffer = new byte[8192];
        int read = 0;

        for (File file : files) {
            if (file.isDirectory()) {
                File[] subdir = file.listFiles();
                zipFiles(subdir, strRelativePath, os);
            } else {
                String absoluteOfThisFile = file.getAbsolutePath();
                String strRelativePathSoFar = absoluteOfThisFile.substring(0, absoluteOfThisFile.lastIndexOf("/") + 1);
                strRelativePathSoFar = strRelativePathSoFar.substring(strRelativePathSoFar.indexOf(strRelativePath) + strRelativePath.length());
                strRelativePathSoFar += file.getName();
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fis, 8192);
                try {
                    ZipEntry entry = new ZipEntry(strRelativePathSoFar);
                    os.putNextEntry(entry);
                    while ((read = origin.read(buffer, 0, 8192)) != -1) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    /**
     * Writes to a sibling ".tmp" file first, so the source is replaced only by the final rename.
     * On failure the temporary file is deleted and the error is printed, not thrown.
     */
    public static void zip(String zipFolder, Context ctx, File zipFile) {
        File tmp = new File(zipFile.getPath() + ".tmp");
        if (tmp.exists()) tmp.delete();
        String cacheFolder = ctx.getCacheDir().getAbsolutePath() + "/" + zipFolder;
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ZipOutputStream os = new ZipOutputStream(bos)) {

                File[] files = new File(cacheFolder).listFiles();
                zipFiles(files, cacheFolder, os);

                os.finish();
                os.close();
            }
            if (!tmp.renameTo(zipFile)) {
                throw new IOException("Failed to replace " + zipFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            tmp.delete();
            ex.printStackTrace();
        }
    }

    /**
     * Returns the text before the first directory entry ending in META-INF/, for example "book/"
     * for "book/META-INF/" or "" for a root-level one. It returns null when no such entry exists
     * or the file cannot be read.
     */
    public static String findMetaInfPrefix(File file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entry.isDirectory() && entryName.endsWith("META-INF/")) {
                    String prefix = entryName.substring(0, entryName.indexOf("META-INF/"));
                    zipFile.close();
                    return prefix;
                }
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File fixStructure(File file, Context ctx) {
        String prefix = findMetaInfPrefix(file);
        // An empty prefix means META-INF is already at the root and null means none was found, so
        // in both cases the file is used unchanged.
        if (prefix == null || prefix.length() <= 0) return file;
        // Files left by an earlier extraction of the same folder are removed so they do not enter
        // the new archive.
        clearFolder(ctx.getCacheDir(), prefix);
        unzip(file, ctx);
        // This must follow unzip, because zip replaces the source file with the new one.
        zip(prefix, ctx, file);
        return file;
    }

    @SneakyThrows
    private static void clearFolder(File cacheDir, String folder) {
        File dir = new File(cacheDir, folder);
        // Only a folder strictly inside the cache directory is deleted, so a prefix resolving to
        // the cache itself or outside it is left alone.
        if (dir.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
            deleteRecursive(dir);
        }
    }

    private static void deleteRecursive(File f) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because File.delete fails on a non-empty folder.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        f.delete();
    }
}
