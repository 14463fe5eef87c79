package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.ui.reader.audiobook.AudioBookActivity;
import za.co.lannelor.ui.reader.audiobook.AudioBookChapter;
import za.co.lannelor.util.audio.ZipMediaDataSource;

/**
 * The audiobook player (product 1007, a zip of WAV chapters) as the library opens it. The player's
 * clock runs on while the app works, so the playing tests put 30-second chapters in the download.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {

    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Asserts the chapter playing and that it plays from about the given position. */
    static void assertPlaying(AudioBookActivity book, String chapter, int ms) {
        assertTrue(book.mMediaPlayer.isPlaying());
        assertEquals(chapter, book.currentChapter.title + " " + book.currentChapter.fileName);
        int at = book.mMediaPlayer.getCurrentPosition();
        assertTrue(at + " ms", at >= ms && at < ms + 10000);
    }

    static UserLibraryItem longBook(Shelf shelf) throws Exception {
        UserLibraryItem item = shelf.download(1007);
        Shelf.zip(item.getFile(), "01-opening.wav", Shelf.wav(30000), "02-middle.wav", Shelf.wav(30000),
                "03-ending.wav", Shelf.wav(30000));
        return item;
    }

    static void savePosition(UserLibraryItem item, String position) {
        UserProductMeta meta = ProductsUserMetaDataRepo.getProductMetaData(item);
        meta.setLastPosition(position);
        ProductsUserMetaDataRepo.updateProductMetaData(meta);
    }

    @Test
    public void listsChaptersPlaysNextPreviousContinuesAndResumes() throws Exception {
        Shelf shelf = new Shelf();
        longBook(shelf);
        AudioBookActivity book = (AudioBookActivity) shelf.open(1007);
        String screen = shelf.host.screen();
        assertTrue(screen, screen.contains("The Listening Book\n  Gus Narrator\n  Duration - 1:30\n"));
        assertTrue(screen, screen.contains("Chapter 1 - 0:30\n  Chapter 2 - 0:30\n"));
        assertEquals(3, book.mChapterAdapter.getCount());
        assertPlaying(book, "Chapter 1 01-opening.wav", 0);
        assertEquals(30000, book.mMediaPlayer.getDuration());

        // At the end of a chapter the next one starts.
        play(30000);
        shelf.host.idle();
        assertPlaying(book, "Chapter 2 02-middle.wav", 0);

        book.findViewById(R.id.btn_next).performClick();
        shelf.host.idle();
        assertPlaying(book, "Chapter 3 03-ending.wav", 0);
        book.findViewById(R.id.btn_prev).performClick();
        shelf.host.idle();
        assertPlaying(book, "Chapter 2 02-middle.wav", 0);

        // Tapping a chapter in the list plays it from its start.
        ListView list = book.findViewById(R.id.chapters);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shelf.host.idle();
        assertPlaying(book, "Chapter 1 01-opening.wav", 0);

        // The position is kept as "list position:ms" while it plays; the book opens there again.
        play(12000);
        book.onBackPressed();
        shelf.host.idle();
        String saved = ProductsUserMetaDataRepo.getProductMetaData(book.userLibraryItem).getLastPosition();
        assertTrue(saved, saved.matches("0:\\d{5}"));
        AudioBookActivity again = (AudioBookActivity) shelf.open(1007);
        assertPlaying(again, "Chapter 1 01-opening.wav", Integer.parseInt(saved.substring(2)));
    }

    @Test
    public void chaptersAreTheZipEntriesInNameOrderNumberedFromOneWithoutHiddenEntries() throws Exception {
        Shelf shelf = new Shelf();
        File file = shelf.download(1007).getFile();
        Shelf.zip(file,
                "10-epilogue.wav", Shelf.wav(1000),
                "__MACOSX/._01-prologue.wav", new byte[]{0, 5, 22, 7},
                "02-journey.wav", Shelf.wav(3000),
                "extras/", new byte[0], // a folder is no chapter
                "01-prologue.wav", Shelf.wav(62000));
        AudioBookActivity book = (AudioBookActivity) shelf.open(1007);
        String screen = shelf.host.screen();
        assertTrue(screen, screen.contains("Duration - 1:06\n"));
        assertTrue(screen, screen.contains("Chapter 1 - 1:02\n  Chapter 2 - 0:03\n"));
        assertEquals(3, book.mChapterAdapter.getCount());
        AudioBookChapter last = (AudioBookChapter) book.mChapterAdapter.getItem(2);
        assertEquals("Chapter 3 10-epilogue.wav 3 1000", last.title + " " + last.fileName + " " + last.index + " " + last.durationMs);
        assertPlaying(book, "Chapter 1 01-prologue.wav", 0);
    }

    @Test
    public void aChapterReadPastItsEndGivesItsEnd() throws Exception {
        File file = File.createTempFile("chapters", ".zip");
        Shelf.zip(file, "01-a.wav", Shelf.wav(1000));
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("01-a.wav");
            ZipMediaDataSource source = new ZipMediaDataSource(zip, entry);
            assertEquals(entry.getSize(), source.getSize());
            // A read that never ends would hang the test, so it runs on a thread of its own.
            assertEquals(-1, (int) CompletableFuture.supplyAsync(() -> {
                try {
                    return source.readAt(entry.getSize() + 100, new byte[10], 0, 10);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void savedPositionIsChapterColonMillisecondsAndAnythingElseStartsAtTheBeginning() throws Exception {
        Shelf shelf = new Shelf();
        UserLibraryItem item = longBook(shelf);

        // "1:15000" is the second chapter (list position 1), 15 s in.
        savePosition(item, "1:15000");
        AudioBookActivity book = (AudioBookActivity) shelf.open(1007);
        assertPlaying(book, "Chapter 2 02-middle.wav", 15000);
        book.onBackPressed();
        shelf.host.idle();

        // A plain millisecond position, as the media player stores it, is not an audiobook position.
        savePosition(item, "20000");
        book = (AudioBookActivity) shelf.open(1007);
        assertPlaying(book, "Chapter 1 01-opening.wav", 0);
    }
}
