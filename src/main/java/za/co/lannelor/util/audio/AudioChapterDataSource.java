/*
 * Streams one audiobook chapter out of a library item's archive for Android media playback: the
 * constructor opens the archive, finds the entry named by the chapter and opens its stream, and
 * the base class handles seeking. Because this class opens the archive itself, it also closes it.
 */
package za.co.lannelor.util.audio;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import timber.log.Timber;

import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.ui.reader.audiobook.AudioBookChapter;

public class AudioChapterDataSource extends InputStreamDataSource {

    public AudioChapterDataSource(final UserLibraryItem item, final AudioBookChapter chapter) {
        final File file = item.getFile();
        try {
            this.zipFile = new ZipFile(file);
            zipEntry = zipFile.getEntry(chapter.fileName);
            inputStream = zipFile.getInputStream(zipEntry);
        } catch (IOException e) {
            Timber.w(e);
        }
    }

    /** This source opened its own ZipFile, so it closes it too. */
    @Override
    public void close() throws IOException {
        super.close();
        if (zipFile != null) {
            zipFile.close();
            zipFile = null;
        }
    }
}
