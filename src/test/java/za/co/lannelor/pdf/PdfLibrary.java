package za.co.lannelor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import androidx.appcompat.widget.ActionMenuView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.auth.SignInActivity;
import za.co.lannelor.ui.reader.ReaderPdfActivity;

/**
 * Brings a fresh app to the PDF of the library as its user does: signs in as "reader" on the
 * sign-in screen (privacy policy, download settings), lets the start-up sync fill the library,
 * downloads product 1001 from the API stand-in through DownloadService (the call the detail
 * screen's Download button makes) and opens it as the library list does (OpenReaderActivity with
 * the row's id, which hands it to OpenBook).
 */
final class PdfLibrary {

    static final int PDF_ENTITY = 1001;

    final Host host = new Host(null);
    Product product;
    ReaderPdfActivity reader;

    /** Signs in and syncs; the library screen is showing. */
    PdfLibrary signIn() {
        // a fresh stand-in, so that what earlier tests stored there stays out of this one
        apistub.ApiStub.stop();
        Host.api();
        host.start(host.launcher());
        assertEquals(host.screen(), SignInActivity.class, host.current().getClass());
        View root = host.current().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.signInUsernameText)).setText("reader");
        ((EditText) root.findViewById(R.id.signInPasswordText)).setText("reader-pass-1");
        root.findViewById(R.id.sign_in_button).performClick();
        click(waitFor("Accept"));
        View auto = waitFor("Download new items automatically");
        ListView choices = (ListView) auto.getParent();
        choices.performItemClick(auto, 1, 1);
        click(waitFor("OK"));
        waitFor("Get started");
        // the start-up screen goes on to the library by itself after a moment
        for (int i = 0; i < 10 && !(host.current() instanceof BrowseActivity); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            host.idle();
        }
        assertEquals(BrowseActivity.class, host.current().getClass());
        product = ProductRepo.findOneByEntityId(PDF_ENTITY);
        assertNotNull(product);
        return this;
    }

    /** Downloads the PDF as the Download button does and waits for the row to be COMPLETE. */
    UserLibraryItem download() {
        // a finished download syncs the library again; the item opens once that is done
        final boolean[] synced = {false};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("za.co.lannelor.intent.action.API_SYNC"));
        DownloadService.downloadLibraryItem(product.getId(), host.current());
        for (int i = 0; i < 60; i++) {
            host.idle();
            UserLibraryItem item = UserLibraryItemRepo.findOneByProductIdAndNotRemoved(product.getId());
            if (synced[0] && item != null && item.getStatus() == UserLibraryItem.STATUS.COMPLETE) {
                return item;
            }
            if (item == null || item.getStatus() != UserLibraryItem.STATUS.COMPLETE) {
                synced[0] = false;
            }
        }
        throw new AssertionError("download did not complete");
    }

    /** Opens the item from the library list and returns the screen that OpenBook starts. */
    Activity open() {
        Intent intent = new Intent(host.app, OpenReaderActivity.class).putExtra("id", product.getId())
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        host.start(intent);
        for (int i = 0; i < 20 && host.current() instanceof OpenReaderActivity && dialog() == null; i++) {
            host.idle();
        }
        return host.current();
    }

    /** Signed in, downloaded and opened: the PDF reader with its document shown. */
    static PdfLibrary openPdf() {
        PdfLibrary library = new PdfLibrary().signIn();
        library.download();
        Activity a = library.open();
        assertTrue(String.valueOf(a), a instanceof ReaderPdfActivity);
        library.reader = (ReaderPdfActivity) a;
        assertTrue(library.reader.readerReady);
        return library;
    }

    /** The reader again as the library opens it, after the user closed it. */
    ReaderPdfActivity reopen() {
        reader.onBackPressed();
        host.idle();
        reader = (ReaderPdfActivity) open();
        return reader;
    }

    /** Waits until a view showing the text is on the screen (the dialog in front first). */
    View waitFor(String text) {
        for (int i = 0; i < 60; i++) {
            View v = find(text);
            if (v != null) {
                return v;
            }
            host.idle();
        }
        throw new AssertionError("no \"" + text + "\" on " + host.screen());
    }

    View find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? byText(d.getWindow().getDecorView(), text) : null;
        return v != null ? v : byText(host.current().getWindow().getDecorView(), text);
    }

    void click(View v) {
        v.performClick();
        host.idle();
    }

    static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the reader's app-bar menu item, as the user does. */
    void menu(int id) {
        ActionMenuView bar = reader.findViewById(R.id.menu);
        bar.getMenu().performIdentifierAction(id, 0);
        host.idle();
    }

    /** The page view; the screen points below are on the fitted page of the 320 x 470 screen. */
    LannelorPDFViewCtrl page() {
        return reader.pdfViewCtrl;
    }

    /** A tap at (x, y) on the page view. */
    void tap(float x, float y) {
        touch(page(), x, y, 0);
        host.idle();
    }

    /** A long press at (x, y) on the page view, which selects the word there. */
    void longPress(float x, float y) {
        touch(page(), x, y, 800);
        host.idle();
    }

    String pageLabel() {
        return ((TextView) reader.findViewById(R.id.toolbar_page_number)).getText().toString();
    }

    String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** Taps the page number and enters the text in the page dialog. */
    void goToPage(String text) {
        click(reader.findViewById(R.id.toolbar_page_number));
        typeInDialog(text);
    }

    /** Types into the dialog's field and presses OK. */
    void typeInDialog(String text) {
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) field(d.getWindow().getDecorView())).setText(text);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static View field(View v) {
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = field(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The drawable the bookmark item of the app bar shows. */
    int bookmarkIcon() {
        MenuItem item = ((ActionMenuView) reader.findViewById(R.id.menu)).getMenu().findItem(R.id.add_bookmark);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** The user's highlights of the PDF as the reader loads them (not deleted, with their locations). */
    Cursor highlights() {
        return host.app.getContentResolver().query(LannelorContract.Highlights.buildHighlightLocationUri(), null,
                "highlight.asset_id = ? AND highlight.deleted = 0", new String[]{String.valueOf(PDF_ENTITY)},
                "highlight.createdDate ASC");
    }

    /** The id of the newest highlight. */
    String highlightGuid() {
        Cursor c = highlights();
        c.moveToLast();
        return c.getString(c.getColumnIndexOrThrow("id"));
    }

    /** A colour resource as the reader stores it: six hex digits. */
    String hex(int colorRes) {
        return String.format("%06x", host.app.getColor(colorRes) & 0xffffff);
    }

    /** The latest dialog if it is showing, else null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The API stand-in's state (GET /stub/state). */
    static JsonObject serverState() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8765/stub/state").openStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Runs the app until the stand-in's state holds the text, for up to 15 s. */
    boolean serverGets(String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            if (serverState().toString().contains(text)) {
                return true;
            }
            host.idle(500);
        }
        return false;
    }

    /** The list row that holds the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A finger on the view: down and up at (x, y), held for holdMs. */
    static void touch(View v, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
