/*
 * Turns an audiobook archive into an ordered list of chapters. getChapters opens the item's file
 * as a zip, sorts its entries by name with NameComparator, skips directories and names starting
 * with "__", and numbers the rest from 1 as "Chapter N". On API 23 and up, each chapter's duration
 * is read from its entry through ZipMediaDataSource, and 0 is recorded whenever that read fails.
 */
package za.co.lannelor.util.helper;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.ui.reader.audiobook.AudioBookChapter;
import za.co.lannelor.util.audio.ZipMediaDataSource;

public abstract class AudioBookHelper {

    /**
     * Returns a raw List holding AudioBookChapter objects; it is empty if the zip cannot be opened
     * at all.
     */
    public static List getChapters(UserLibraryItem item) {
        List<AudioBookChapter> chapters = new ArrayList<>();

        File file = item.getFile();

        try (ZipFile zipFile = new ZipFile(file)) {
            // Collect the entries and sort them by filename
            List<ZipEntry> zipEntries = new ArrayList();
            Enumeration enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                zipEntries.add(zipEntry);
            }
            Collections.sort(zipEntries, new NameComparator());

            // index only advances for kept entries, so numbering stays consecutive: entries
            // "__meta", "a.mp3" and "b.mp3" become Chapter 1 and Chapter 2.
            int index = 1;
            for (Object object : zipEntries) {

                ZipEntry zipEntry = (ZipEntry) object;

                // Skip directories and entries whose names start with "__"
                if (!zipEntry.isDirectory() && !zipEntry.getName().startsWith("__")) {

                    AudioBookChapter chapter = new AudioBookChapter();
                    chapter.fileName = zipEntry.getName();
                    chapter.index = index;

                    String title = "Chapter " + index;
                    chapter.title = title;
                    index++;

                    // Durations are only read on API 23+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        try {
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            try {
                                // Reads the entry straight from the open zip, so this has to run
                                // inside the try-with-resources, before zipFile is closed.
                                mediaMetadataRetriever.setDataSource(new ZipMediaDataSource(zipFile, zipEntry));
                                try {
                                    // extractMetadata can return null or non-numeric text; the
                                    // parse then throws, and the handler below records 0.
                                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    chapter.durationMs = duration;
                                } catch (Exception e) {
                                    chapter.durationMs = 0;
                                }
                            } finally {
                                // Released in finally so the retriever's native resources are
                                // freed even when setDataSource throws.
                                mediaMetadataRetriever.release();
                            }
                        } catch (IOException | RuntimeException e) {
                            chapter.durationMs = 0;
                        }
                    }

                    chapters.add(chapter);
                }
            }
        }
        catch (IOException e) {
            // An unreadable archive yields the chapters found so far
        }

        return chapters;
    }
}
