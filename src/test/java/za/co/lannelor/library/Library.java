package za.co.lannelor.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.manager.AppContentManager;
import za.co.lannelor.manager.SnappboxManager;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.browse.ProductListFragment;
import za.co.lannelor.util.SyncUtil;

/**
 * A user in the library, reached the way the app gets there: the session stored as SignInHelper's
 * request and SignInUtil leave it (with the first-login download choice saved), then the app
 * launched as the launcher does, through the start-up load to BrowseActivity, against the API
 * stand-in. The helpers act as the user does: tabs, cells, the item menu and dialogs.
 */
final class Library {
    final Host host = new Host(null);

    private Library() {
    }

    static Library signIn(String user, String password, boolean autoDownloads) {
        // The stand-in starts afresh: what an earlier test archived, redeemed or borrowed is gone.
        apistub.ApiStub.stop();
        Library lib = new Library();
        lib.session(user, password, autoDownloads);
        lib.launch();
        return lib;
    }

    /**
     * Signs in as SignInHelper asks the API and SignInUtil.completeSignIn keeps the session, with
     * the choice the first-login download settings dialog saves.
     */
    void session(String user, String password, boolean autoDownloads) {
        // A new process starts with the app's static state fresh; Robolectric keeps the classes.
        AppContentManager.isSyncingEntitlements = false;
        SnappboxManager.setSnappbox(null);
        SyncUtil.LAST_SYNC_CATEGORIES = -2L;
        SyncUtil.LAST_SYNC_ENTITLEMENTS = -2L;
        SyncUtil.LAST_SYNC_PRODUCTS = -2L;
        LannelorApplication.setNetworkEnabled(true);
        host.session(user, password);
        LannelorApplication app = LannelorApplication.one();
        app.userContentObserver.registerObservers();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_downloads_enabled_key), true)
                .putBoolean(host.app.getString(R.string.pref_auto_downloads_key), autoDownloads)
                .commit();
    }

    /** Starts the app from the launcher and waits for the library's first list. */
    void launch() {
        host.start(host.launcher());
        host.await("the library", () -> host.current() instanceof BrowseActivity && tab() != null && tab().mCursor != null && browse().categories != null);
    }

    BrowseActivity browse() {
        return (BrowseActivity) host.current();
    }


    /** Runs the app until the syncs it has queued are done. */
    void settle() {
        java.util.concurrent.Future<?> done = LannelorApplication.getContentManager().executor.submit(() -> { });
        host.await("the syncs", done::isDone);
    }

    /** The tab on screen. */
    ProductListFragment tab() {
        BrowseActivity b = browse();
        Class<?> shown = new Class<?>[]{za.co.lannelor.ui.browse.AllListFragment.class,
                za.co.lannelor.ui.browse.DownloadedListFragment.class,
                za.co.lannelor.ui.browse.ArchiveListFragment.class}[b.mPager.getCurrentItem()];
        for (Fragment f : b.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == shown && f.getView() != null) {
                return (ProductListFragment) f;
            }
        }
        return null;
    }

    ProductListFragment showTab(int position) {
        browse().mPager.setCurrentItem(position);
        host.idle();
        host.await("tab " + position, () -> tab() != null && tab().mCursor != null);
        return tab();
    }

    /** The titles in a tab's list, as its cursor holds them. */
    static List<String> titles(ProductListFragment tab) {
        List<String> titles = new ArrayList<>();
        Cursor c = tab.mCursor;
        if (c != null && !c.isClosed()) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    /** The cell of an item in the tab on screen, scrolled into view. */
    View cell(String title) {
        ProductListFragment tab = tab();
        int position = titles(tab).indexOf(title);
        assertTrue(title + " is listed", position >= 0);
        RecyclerView list = tab.getView().findViewById(R.id.list_view);
        list.scrollToPosition(position);
        host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (title.contentEquals(((TextView) cell.findViewById(android.R.id.text1)).getText())) {
                return cell;
            }
        }
        throw new AssertionError("no cell for " + title + "\n" + host.screen());
    }

    /** The entries of an item's menu (its menu button). */
    List<String> menu(String title) {
        cell(title).findViewById(R.id.product_list_item_menu).performClick();
        host.idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            texts.add(entries.getAdapter().getItem(i).toString());
        }
        return texts;
    }

    /** Picks an entry of an item's menu. */
    void menu(String title, int entry) {
        String text = host.app.getString(entry);
        List<String> entries = menu(title);
        int position = entries.indexOf(text);
        assertTrue(text + " in the menu of " + title + ": " + entries, position >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        host.idle();
    }

    /** The dialog in front, if one shows. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    Product product(String title) {
        Product product = ProductRepo.findOneWhere("title = ?", new String[]{title});
        assertNotNull(title, product);
        return product;
    }

    UserLibraryItem item(String title) {
        return UserLibraryItemRepo.findOneByProductId(product(title).getId());
    }

    UserLibraryItem.STATUS status(String title) {
        UserLibraryItem item = item(title);
        return item == null ? UserLibraryItem.STATUS.AVAILABLE : item.getStatus();
    }

    void awaitStatus(String title, UserLibraryItem.STATUS status) {
        host.await(title + " " + status, () -> status(title) == status);
    }

    /** The device's network goes down or comes back, and Android says so to whoever listens. */
    void network(boolean up) {
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    /** The notifications the user sees in the shade. */
    List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }
}
