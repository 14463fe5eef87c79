/*
 * Opens the PDF reader on product 1001 and checks two things it does while open. Text put on the
 * clipboard reads back empty, and the draw menu item toggles a WebView overlay between visible,
 * with the draw page loaded, and gone. The draw page and its fabric script are read from the APK
 * assets to show both are packaged. After back and an idle, the clipboard keeps text again.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.ui.reader.ReaderPdfActivity;

/** What every reader does while it is open: copying is blocked, and the draw overlay (PDF reader, product 1001). */
@RunWith(RobolectricTestRunner.class)
public class ReadingGuardsTest {

    @Test
    public void copyingIsClearedWhileReadingAndTheDrawOverlayLoadsItsPage() throws Exception {
        Shelf shelf = new Shelf();
        shelf.download(1001);
        ReaderPdfActivity reader = (ReaderPdfActivity) shelf.open(1001);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("guide", "Choose a chair near a window"));
        // While the reader is open, a clip is emptied as soon as it is set.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ActionMenuView menu = reader.findViewById(R.id.menu);
        WebView overlay = reader.findViewById(R.id.drawWebView);
        menu.getMenu().performIdentifierAction(R.id.draw, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("file:///android_asset/shared-js/fabric/draw.html", shadowOf(overlay).getLastLoadedUrl());
        // Reading the assets directly confirms that draw.html names fabric.min.js and that this
        // script ships non-empty.
        try (InputStream page = reader.getAssets().open("shared-js/fabric/draw.html");
             InputStream fabric = reader.getAssets().open("shared-js/fabric/fabric.min.js")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"fabric.min.js\"></script>"));
            assertTrue(fabric.available() > 0);
        }
        // A second use of the same menu item hides the overlay again.
        menu.getMenu().performIdentifierAction(R.id.draw, 0);
        assertEquals(View.GONE, overlay.getVisibility());

        // Out of the reader, copying works again.
        reader.onBackPressed();
        shelf.host.idle();
        clipboard.setPrimaryClip(ClipData.newPlainText("guide", "Choose a chair near a window"));
        assertEquals("Choose a chair near a window", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
