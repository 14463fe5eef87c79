/*
 * Drives the voucher screen, started by its class name, for the signed-in user "newbie". A valid
 * code closes the screen, shows the success toast and adds the voucher's items to the library tab
 * in title order. An empty code gives a local toast, and an unknown code gives the server's
 * message in a dialog. A request the server answers without a message gives the app's generic
 * error summary, and the screen stays open.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.RedeemVoucherActivity;

/** RedeemVoucherActivity, started by name as Android starts any declared activity. */
@RunWith(RobolectricTestRunner.class)
public class RedeemVoucherTest {
    private Library lib;

    private String text(int id) {
        return lib.host.app.getString(id);
    }

    /**
     * Reuses the voucher screen when it is already in front, so a retry after a failure types into
     * the same activity; otherwise it starts a new one. The idle lets the click's work run before
     * the caller checks.
     */
    private Activity redeem(String code) {
        Activity screen = lib.host.current() instanceof RedeemVoucherActivity ? lib.host.current()
                : lib.host.start(new Intent().setClassName(lib.host.app, "za.co.lannelor.ui.RedeemVoucherActivity"));
        ((EditText) screen.findViewById(R.id.redeemVoucherCodeText)).setText(code);
        screen.findViewById(R.id.redeemVoucherBtn).performClick();
        lib.host.idle();
        return screen;
    }

    @Test
    public void validCodeAddsItsItemsToTheLibrary() {
        lib = Library.signIn("newbie", "newbie-pass-3", false);
        // Before redeeming, the new user's library holds two titles, and the later wait expects
        // five.
        assertEquals(Arrays.asList("Help Centre", "Teacher Guide"), Library.titles(lib.tab()));
        Activity screen = redeem("LANNELOR-VOUCHER-2024");
        lib.host.await("the library", () -> lib.host.current() instanceof BrowseActivity);
        assertTrue(screen.isFinishing());
        assertEquals(text(R.string.redeeming_voucher_success_summary), ShadowToast.getTextOfLatestToast());
        lib.host.await("the voucher's items", () -> Library.titles(lib.tab()).equals(Arrays.asList(
                "A Short Voyage", "Help Centre", "Map Poster", "Morning Lecture", "Teacher Guide")));
    }

    @Test
    public void emptyUnknownAndRefusedCodesShowTheirMessages() {
        lib = Library.signIn("newbie", "newbie-pass-3", false);
        redeem("");
        assertEquals("Please enter a valid voucher code", ShadowToast.getTextOfLatestToast());

        redeem("NOT-A-VOUCHER");
        lib.host.await("the server's answer", () -> lib.host.screen().contains(text(R.string.redeem_voucher_error)));
        assertTrue(lib.host.screen().contains("The voucher code NOT-A-VOUCHER is not valid."));
        // The error dialog is dismissed before the next attempt, so the next wait looks for the
        // answer to that attempt.
        Library.dialog().dismiss();

        // The server has ended the session meanwhile: it answers without a message of its own.
        apistub.ApiStub.stop();
        Host.api();
        Activity screen = redeem("LANNELOR-VOUCHER-2024");
        lib.host.await("the server's answer", () -> lib.host.screen().contains(text(R.string.redeeming_voucher_error_summary)));
        assertTrue(!screen.isFinishing());
    }
}
