package za.co.lannelor.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.epub.helper.PaginationHelper;
import za.co.lannelor.repository.PaginationRepo;

/** Book page numbers from the stored page counts of each chapter (paginations), and back. */
@RunWith(RobolectricTestRunner.class)
public class PaginationArithmeticTest {

    @Test
    public void mapsBookPagesToChapterPagesAndBack() {
        String size = "{320, 470}";
        PaginationRepo.saveNumPages("1002", size, 125, 0, 2);
        PaginationRepo.saveNumPages("1002", size, 125, 1, 5);
        PaginationRepo.saveNumPages("1002", size, 125, 2, 1);
        // A chapter counted again replaces its count; other sizes, fonts and books don't count.
        PaginationRepo.saveNumPages("1002", size, 125, 1, 3);
        PaginationRepo.saveNumPages("1002", size, 150, 0, 9);
        PaginationRepo.saveNumPages("1002", "{470, 320}", 125, 0, 9);
        PaginationRepo.saveNumPages("1003", size, 125, 0, 9);
        assertEquals(6, PaginationRepo.numPagesForAsset("1002", size, 125));
        assertEquals(3, PaginationRepo.numPagesForChapter("1002", size, 125, 1));

        // Chapters of 2, 3 and 1 pages: book page -> (chapter, 1-based page in it).
        int[][] expected = {{1, 0, 1}, {2, 0, 2}, {3, 1, 1}, {5, 1, 3}, {6, 2, 1}};
        for (int[] e : expected) {
            Pair location = PaginationHelper.chapterForPage("1002", size, 125, e[0]);
            assertEquals("page " + e[0], Pair.create(e[1], e[2]), location);
        }
        assertNull(PaginationHelper.chapterForPage("1002", size, 125, 7));
        assertNull(PaginationHelper.chapterForPage("1002", size, 100, 1));

        // Pages before a chapter.
        int[] before = {0, 2, 5, 6};
        for (int chapter = 0; chapter < before.length; chapter++) {
            assertEquals("chapter " + chapter, before[chapter], PaginationHelper.pageCountUpto("1002", size, 125, chapter));
        }
    }
}
