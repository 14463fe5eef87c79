/*
 * Drives the library screen through Library's helpers, which sign a user in and launch the app to
 * BrowseActivity, then checks what the user sees. The checks cover the three tabs of entitled,
 * downloaded and archived items, the drawer's category counts and filter, the search box and each
 * item's menu. Lists, counts and statuses arrive after background work, so each check waits
 * through host.await or host.idle before reading them.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.browse.ProductListFragment;

/** The library screen: its tabs, the drawer's categories, the search and the item menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private Library lib;

    /**
     * Resolves a string resource, so assertions compare against the text the screens show.
     */
    private String text(int id) {
        return lib.host.app.getString(id);
    }

    @Test
    public void tabsListTheEntitledItemsAndKeepTheirPlacePerUser() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        List<String> library = Library.titles(lib.tab());
        // The reader's library tab lists 12 items; the drawer test splits the same 12 into 9
        // e-books, 1 loan and 2 resources.
        assertEquals(library.toString(), 12, library.size());
        View cell = lib.cell("The Field Guide to Quiet Reading");
        // A cell's text2 carries the item's format label, PDF for this title.
        assertEquals("PDF", ((TextView) cell.findViewById(android.R.id.text2)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.product_list_item_image)).getDrawable());
        // Only the start of a borrowed item's badge is checked; the text after "On Loan:" is not.
        assertTrue(((TextView) lib.cell("Reading Notes").findViewById(R.id.entitlementBadge)).getText().toString()
                .startsWith("On Loan:"));

        // Nothing downloaded, nothing archived: the empty states, with the refresh button.
        ProductListFragment reading = lib.showTab(1);
        assertTrue(lib.host.screen().contains(text(R.string.empty_download)));
        assertEquals(View.VISIBLE, reading.getView().findViewById(R.id.empty_list_view).getVisibility());
        // With no category chosen, the button under the empty list reads refresh; the drawer test
        // shows it reading reset once a category filters the list.
        assertEquals(text(R.string.refresh), ((TextView) reading.getView().findViewById(R.id.refresh_button)).getText().toString());
        lib.showTab(2);
        assertTrue(lib.host.screen().contains(text(R.string.empty_archive)));

        // The tab is kept for this user across launches; another user starts on the library.
        lib.launch();
        // launch() restarts from the launcher, yet the pager opens on tab 2, the tab this user
        // showed last.
        assertEquals(2, lib.browse().mPager.getCurrentItem());
        lib.session("scholar", "scholar-pass-2", false);
        lib.launch();
        // session() switches user without clearing the app, so scholar starting on tab 0 shows the
        // remembered tab is kept per user.
        assertEquals(0, lib.browse().mPager.getCurrentItem());
        assertEquals(Arrays.asList("Help Centre", "Rivers and Roads", "Teacher Guide", "The Field Guide to Quiet Reading"),
                Library.titles(lib.tab()));
    }

    private MenuItem drawerItem(String title) {
        Menu menu = lib.browse().mNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only entries of the categories group match, so another menu entry with the same
            // title is skipped.
            if (menu.getItem(i).getGroupId() == R.id.menu_categories && title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // An unknown category fails the test at once instead of returning null.
        throw new AssertionError("no category " + title);
    }

    private String count(String category) {
        // Reads the count shown in the category entry's action view.
        return ((TextView) drawerItem(category).getActionView().findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void drawerCategoriesFilterTheTabsAndSetTheTitle() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        // Categories and their counts load after the screen appears, so this waits for the All
        // count to reach 12 before reading the others.
        lib.host.await("the categories", () -> lib.browse().categories != null && count("All").equals("12"));
        assertEquals("9", count("My e-books"));
        assertEquals("1", count("Library loans"));
        assertEquals("2", count("Resources"));

        ((MenuBuilder) lib.browse().mNavigationView.getMenu()).performItemAction(drawerItem("Library loans"), 0);
        lib.host.await("the category's items", () -> Library.titles(lib.tab()).equals(Arrays.asList("Reading Notes")));
        // The action bar takes the category's name while it filters the tabs.
        assertEquals("Library loans", lib.browse().getSupportActionBar().getTitle().toString());

        // Nothing of the category is downloaded: the empty reading tab offers to reset the category.
        ProductListFragment reading = lib.showTab(1);
        TextView reset = reading.getView().findViewById(R.id.refresh_button);
        assertEquals(text(R.string.reset), reset.getText().toString());
        reset.performClick();
        lib.host.idle();
        // Reset clears the category: the title returns to the library's, and the library tab
        // reloads all 12 items.
        assertEquals(text(R.string.drawer_library_title), lib.browse().getSupportActionBar().getTitle().toString());
        lib.showTab(0);
        lib.host.await("all items again", () -> Library.titles(lib.tab()).size() == 12);
    }

    @Test
    public void searchFiltersTheListsAndTheTabsBuiltAfterIt() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.menu("A Short Voyage", R.string.archive);
        lib.menu("Rivers and Roads", R.string.archive);
        // Two archived items leave the library tab: 12 - 2 = 10.
        lib.host.await("two archived", () -> Library.titles(lib.tab()).size() == 10);

        lib.browse().searchEditText.setText("Fie");
        lib.host.idle();
        // After idling, "Fie" still leaves all 10 items listed; the longer "Field" narrows the
        // list to one title.
        assertEquals(10, Library.titles(lib.tab()).size());
        lib.browse().searchEditText.setText("Field");
        lib.host.await("the search", () -> Library.titles(lib.tab()).equals(Arrays.asList("The Field Guide to Quiet Reading")));

        // The archive tab is built only now, after the search: it starts filtered as well.
        lib.browse().searchEditText.setText("Voyage");
        // "Voyage" matches only an archived title, so the library tab empties.
        lib.host.await("the search", () -> Library.titles(lib.tab()).isEmpty());
        // The archive tab is created under the active search and lists just the matching title.
        assertEquals(Arrays.asList("A Short Voyage"), Library.titles(lib.showTab(2)));
    }

    /** The reader OpenBook started, with the item it hands over. */
    private android.app.Activity reader() {
        // Returns the activity started with a libraryItem extra, or null until one exists, so
        // await can poll it.
        for (org.robolectric.android.controller.ActivityController<?> c : lib.host.stack) {
            if (c.get().getIntent().hasExtra("libraryItem")) {
                return c.get();
            }
        }
        return null;
    }

    @Test
    public void itemMenuArchivesRemovesAndOpensTheJournal() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        String title = "Reading Notes";
        // Before any download or highlight, the menu holds exactly details, download and archive,
        // in this order.
        assertEquals(Arrays.asList(text(R.string.details), text(R.string.tool_title_download), text(R.string.archive)),
                lib.menu(title));
        lib.menu(title, R.string.tool_title_download);
        lib.awaitStatus(title, UserLibraryItem.STATUS.COMPLETE);
        // The file is kept so its deletion can be checked after the item is removed.
        File file = lib.item(title).getFile();
        assertTrue(file.exists());

        // A highlight made in the reader puts the journal in the menu; it opens the reader on it.
        Highlight highlight = new Highlight();
        highlight.setOwnerId(101);
        highlight.setGuid("journal-test-highlight");
        // The asset id is the product's entity id as a string, which ties the highlight to this
        // item.
        highlight.setAssetId(String.valueOf(lib.product(title).getEntityId()));
        highlight.setLocationId("0");
        lib.host.app.getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(),
                LannelorContract.Highlights.toValues(highlight));
        // Relaunching rebuilds the library, and the item's menu then offers the journal.
        lib.launch();
        lib.menu(title, R.string.item_journal);
        lib.host.await("the reader", () -> reader() != null);
        assertEquals("journal", reader().getIntent().getStringExtra("action"));
        // Returns to the library for the archive steps.
        lib.launch();

        lib.menu(title, R.string.archive);
        lib.host.await("archived", () -> !Library.titles(lib.tab()).contains(title));
        lib.showTab(2);
        List<String> entries = lib.menu(title);
        assertTrue(entries.toString(), entries.contains(text(R.string.unarchive)));
        lib.menu(title, R.string.remove_this_item);
        // status() reads AVAILABLE both for that status and when no library row exists; the file
        // must also be gone from disk.
        lib.awaitStatus(title, UserLibraryItem.STATUS.AVAILABLE);
        assertFalse(file.exists());

        lib.menu(title, R.string.unarchive);
        // Unarchived, the item leaves the archive tab, which empties, and shows again in the
        // library tab.
        lib.host.await("unarchived", () -> Library.titles(lib.tab()).isEmpty());
        assertTrue(Library.titles(lib.showTab(0)).contains(title));
    }
}
