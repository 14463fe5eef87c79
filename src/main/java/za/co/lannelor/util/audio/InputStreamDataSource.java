/*
 * Serves the random-access reads that Android media playback asks for from a forward-only zip
 * entry stream. Subclasses must set zipFile, zipEntry and inputStream before the first read, and
 * reset reopens the entry from the start.
 */
package za.co.lannelor.util.audio;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import timber.log.Timber;

public abstract class InputStreamDataSource extends MediaDataSource {

    public InputStream inputStream;
    public ZipEntry zipEntry;
    public ZipFile zipFile;
    public long currentPosition = 0;

    @Override
    public int readAt(final long position, final byte[] buffer, final int offset, final int size)
                                                                                throws IOException {
        // A stream can't move back, so an earlier request reopens the entry: with currentPosition
        // 100 and position 40, reset brings it to 0, 40 bytes are skipped and a 10-byte read
        // leaves it at 50.
        if (currentPosition > position) {
            Timber.v("Resetting stream: "+zipEntry.getName());
            reset();
        }

        if (position > 0) {
            final long skip = position - currentPosition;
            long totalSkipped = inputStream.skip(skip);
            while (totalSkipped < skip) {
                final long skipped = inputStream.skip(skip-totalSkipped);
                // The entry ended before position, and -1 tells the player there is no more data.
                if (skipped <= 0) {
                    currentPosition += totalSkipped;
                    return -1;
                }
                totalSkipped += skipped;
            }
        }

        final int read = inputStream.read(buffer, offset, size);
        if (size != read) Timber.d("Requested: "+size+" but only got "+read);

        if (position >= 0) {
            // Math.max stops a -1 end-of-stream read from moving the offset back.
            currentPosition = position + Math.max(read, 0);
            Timber.v("Current position for "+ zipEntry.getName() +":"+ currentPosition);
        }

        return read;
    }

    @SneakyThrows
    public final void reset() {
        inputStream.close();
        inputStream = zipFile.getInputStream(zipEntry);
        currentPosition = 0;
    }

    @Override
    public long getSize() throws IOException {
        return zipEntry.getSize();
    }

    @Override
    public void close() throws IOException {
        if(inputStream !=null){
            inputStream.close();
            inputStream = null;
        }
    }
}
