/*
 * Checks the rules under the app's start: the order in which a launch picks its first screen, the
 * start-up load's storage and network checks, how each sign-in path reports failure, and how a
 * broken deployment package stops the import. Earlier sign-ins are made by signedIn, which takes a
 * real token from the API and installs the session directly rather than going through the screens.
 * Routing is read through Start.routed and on-screen text through Start.awaitText and
 * Start.screen.
 */
package za.co.lannelor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.ui.auth.SignInActivity;
import za.co.lannelor.util.api.LannelorApiUtil;

/** The rules the start rests on: routing, the start-up load's checks, every sign-in's failures, the deployment package. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    private static SharedPreferences settings() {
        return LannelorApplication.one().getSettings();
    }

    /** The session an earlier sign-in left on the device. */
    private static void signedIn(String user, String password, int id) throws Exception {
        // The credentials are built from a token fetched from the API, and the user id is set on
        // them explicitly.
        AuthCredentials credentials = LannelorApiUtil.buildFromAuthResponse(Start.sessionToken(user, password),
                null);
        credentials.setUserId(id);
        // The user is saved before the session starts, as a sign-in would leave both.
        UserRepo.save(credentials);
        LannelorApplication.one().startUserSession(credentials);
    }

    @Test
    public void launchGoesByLinkThenUsbDriveThenUpgradeThenSessionThenStartupFlag() throws Exception {
        Host host = Start.host();
        // With nobody signed in, a plain launch lands on sign-in.
        assertEquals(SignInActivity.class, Start.routed(host, host.launcher()));
        // A web link to the library opens the library even with no session.
        assertEquals(BrowseActivity.class, Start.routed(host, host.launcher().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://reader.vendor.example/library"))));

        signedIn("reader", "reader-pass-1", 101);
        // The upgrade flag wins over flag_show_login, so the start-up load opens, and finishing it
        // clears the flag.
        settings().edit().putBoolean("requires_upgraded_from_old_app", true).commit();
        assertEquals(StartupLoadActivity.class, Start.routed(host, host.launcher().putExtra("flag_show_login", true)));
        Start.awaitText(host, "Get started");
        assertFalse(settings().getBoolean("requires_upgraded_from_old_app", true));
        // With the upgrade flag cleared, flag_show_login now decides.
        assertEquals(SignInActivity.class, Start.routed(host, host.launcher().putExtra("flag_show_login", true)));
        settings().edit().putBoolean("run_startup_load", true).commit();
        // run_startup_load true routes to the load, false to the library, and
        // flag_show_startup_load forces the load whatever the flag says.
        assertEquals(StartupLoadActivity.class, Start.routed(host, host.launcher()));
        settings().edit().putBoolean("run_startup_load", false).commit();
        assertEquals(BrowseActivity.class, Start.routed(host, host.launcher()));
        assertEquals(StartupLoadActivity.class, Start.routed(host, host.launcher().putExtra("flag_show_startup_load", true)));

        // Even an empty drive is enough to route a plain launch to deployment, ahead of the
        // session checks.
        host.attachUsbDrive(Files.createTempDirectory("usb").toFile());
        assertEquals(AppDeployment.class, Start.routed(host, host.launcher()));
        // A library link still wins over the attached drive.
        assertEquals(BrowseActivity.class, Start.routed(host, host.launcher().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("lannelor://library"))));
        // Each launch here replaces the previous screen, leaving one on the stack.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void startupLoadWaitsForStorageFirstAndLoadsOfflineOnceTheLibraryIsThere() throws Exception {
        Host host = Start.host();
        signedIn("reader", "reader-pass-1", 101);
        File downloads = LannelorApplication.one().getDownloadsDir();
        // A plain file where the downloads folder belongs makes storage unusable.
        org.apache.commons.io.FileUtils.deleteDirectory(downloads);
        assertTrue(downloads.createNewFile());
        host.network(false);
        host.start(host.launcher());
        // Storage is checked before the network, so this error shows although the network is also
        // off.
        Start.awaitText(host, "Storage not available");

        // With the file gone, Retry can make the folder, and the next check to fail is the
        // network.
        assertTrue(downloads.delete());
        Start.tap(host, "Retry");
        Start.awaitText(host, "No network connection");
        host.network(true);
        Start.awaitText(host, "Get started");
        Start.tap(host, "Get started");

        // The library is already synced, so a forced load finishes offline and moves on to the
        // library by itself.
        host.network(false);
        host.start(host.launcher().putExtra("flag_show_startup_load", true));
        Start.awaitText(host, "Your library is ready.");
        host.await("the library", () -> host.current() instanceof BrowseActivity);
    }

    @Test
    public void nativeSignInChecksTheUserNameAndReportsARefusedSignIn() {
        Host host = Start.host();
        host.start(host.launcher());
        // A username containing spaces gets a field error as soon as it is typed.
        Start.type(host, "signInUsernameText", "no spaces allowed");
        assertEquals("Enter a valid username or email address",
                String.valueOf(((EditText) host.current().findViewById(za.co.lannelor.R.id.signInUsernameText)).getError()));
        // Invalid fields stop the request: a toast appears and no dialog opens, so nothing was
        // sent.
        Start.tap(host, "sign_in_button");
        assertEquals("Please fill in the required fields.", ShadowToast.getTextOfLatestToast());
        assertFalse(Start.screen(host).contains("-- dialog"));

        Start.type(host, "signInUsernameText", "reader");
        Start.type(host, "signInPasswordText", "wrong-pass");
        Start.tap(host, "sign_in_button");
        Start.awaitText(host, "Sign in was unsuccessful. Check your username and password.");
        Start.tap(host, "OK");
        // A refused sign-in leaves no user id stored.
        assertEquals(0, settings().getInt("user_id", 0));

        // The keyboard's Done key signs in as the button does.
        Start.type(host, "signInPasswordText", "wrong-pass");
        ((EditText) host.current().findViewById(za.co.lannelor.R.id.signInPasswordText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.awaitText(host, "Sign in was unsuccessful. Check your username and password.");
        Start.tap(host, "OK");

        // An empty password isn't sent.
        ShadowToast.reset();
        Start.type(host, "signInPasswordText", "");
        Start.tap(host, "sign_in_button");
        assertEquals("Please fill in the required fields.", ShadowToast.getTextOfLatestToast());
        assertFalse(Start.screen(host).contains("-- dialog"));

        Start.type(host, "signInPasswordText", "reader-pass-1");
        Start.tap(host, "sign_in_button");
        // Cancelling the policy step closes the app, emptying the stack, and nobody is signed in.
        Start.tap(host, "Cancel");
        assertTrue(host.stack.isEmpty());
        assertEquals(0, settings().getInt("user_id", 0));
    }

    @Test
    public void theDownloadSettingsCloseWhenTheSignInScreenIsRecreated() {
        Host host = Start.host();
        host.start(host.launcher());
        Start.type(host, "signInUsernameText", "reader");
        Start.type(host, "signInPasswordText", "reader-pass-1");
        Start.tap(host, "sign_in_button");
        Start.tap(host, "Accept");
        Start.awaitText(host, "Download settings");
        // As on a rotation: the sign-in screen is made again from its saved state.
        ActivityController<?> controller = host.stack.get(host.stack.size() - 1);
        // Recreating the screen from its saved state, as a rotation does.
        controller.recreate();
        host.idle();
        // The download settings fragment, tagged "dialog", is not restored on the recreated
        // screen.
        assertNull(((AppCompatActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void webSignInShowsTheServersRefusalOnThePageAndReportsACancelledFlow() throws Exception {
        Host host = Start.host();
        host.start(host.launcher());
        Start.tap(host, "microsoft_sign_in_button");
        Start.awaitText(host, "Sign in with Microsoft");
        // A wrong password is refused by the server, whose message is shown inside the page rather
        // than by the app.
        Start.web(host, "username=reader&password=wrong-pass");
        assertTrue(Start.screen(host).contains("The user name or password is incorrect."));
        // "cancel=1" ends the web flow; the app reports failure and returns to sign-in.
        Start.web(host, "cancel=1");
        Start.awaitText(host, "Sign in was unsuccessful. Check your username and password.");
        Start.tap(host, "OK");
        assertEquals(SignInActivity.class, host.current().getClass());

        Start.tap(host, "apple_sign_in_button");
        Start.awaitText(host, "Sign in with Apple");
        // Backing out of the page also ends in a failure dialog.
        host.current().onBackPressed();
        host.idle();
        Start.awaitText(host, "Sign in failed");
        Start.tap(host, "OK");
        assertEquals(SignInActivity.class, host.current().getClass());
        // No extra screen is left behind and nobody is signed in.
        assertEquals(1, host.stack.size());
        assertEquals(0, settings().getInt("user_id", 0));
    }

    @Test
    public void googleSignInReportsABackedOutAndAnUnlinkedAccount() {
        Host host = Start.host();
        host.installPlayServices();
        host.start(host.launcher());
        Start.tap(host, "google_sign_in_button");
        // With no hostAccount set, Google sign-in comes back without an account and the app shows
        // the error code in a toast.
        host.await("the sign-in screen", () -> host.current() instanceof SignInActivity);
        assertEquals("Could not connect your Google account (error 12501).", ShadowToast.getTextOfLatestToast());

        // An account the server links to no user is refused with its own message.
        GoogleSignIn.hostAccount = new GoogleSignInAccount("google-999", "host-auth-code");
        Start.tap(host, "google_sign_in_button");
        Start.awaitText(host, "No account is linked to this Google account.");
        Start.tap(host, "OK");
        assertEquals(SignInActivity.class, host.current().getClass());
        assertEquals(0, settings().getInt("user_id", 0));
    }

    @Test
    public void forgotPasswordNeedsAValidEmailAndShowsTheServersRefusal() {
        Host host = Start.host();
        host.start(host.launcher());
        Start.tap(host, "sign_in_forgot_password_button");
        // An address without the email form stops the request before it is sent.
        Start.type(host, "forgotPasswordEmailText", "not-an-email");
        Start.tap(host, "resetPasswordBtn");
        assertEquals("Please fill in the required fields.", ShadowToast.getTextOfLatestToast());
        assertFalse(Start.screen(host).contains("-- dialog"));

        Start.type(host, "forgotPasswordEmailText", "nobody@lannelor.test");
        Start.tap(host, "resetPasswordBtn");
        // The server's refusal names the address it could not find.
        Start.awaitText(host, "There is no account with the email address nobody@lannelor.test.");
    }

    @Test
    public void signInLinksWithoutAUsableSessionSignNobodyIn() throws Exception {
        Host host = Start.host();
        // The user part carries only an id; the link still reaches the start-up load but signs
        // nobody in.
        String user = Base64.encodeToString("{\"id\":101}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        host.start(host.launcher().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("lannelor-auth://signin?token=" + Start.sessionToken("reader", "reader-pass-1")
                        + "&user=" + Uri.encode(user))));
        assertEquals(StartupLoadActivity.class, host.current().getClass());
        assertEquals(0, settings().getInt("user_id", 0));

        // A link token the server will not accept fails after "Yes" and asks the user to sign in
        // again.
        String doc = Base64.encodeToString("{\"asset_id\":\"1001\",\"content_id\":\"x\",\"token\":\"expired\"}"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        host.start(host.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("lannelor://openDoc/" + doc)));
        Start.awaitText(host, "This link signs you in to the account it came with.");
        Start.tap(host, "Yes");
        Start.awaitText(host, "Oops, we could not sign you in. Please sign in again.");
        assertEquals(0, settings().getInt("user_id", 0));
    }

    @Test
    public void aDeploymentPackageMissingARequiredPartStopsTheImport() throws Exception {
        Host host = Start.host();
        // Removes each top-level key of the package in turn, and each removal must stop the
        // import.
        for (String part : new String[]{"user", "app", "licenses", "assets", "collections"}) {
            host.attachUsbDrive(Start.usbDrive(part));
            host.start(host.launcher());
            Start.pickPackage(host);
            Start.tap(host, "button2");
            Start.awaitText(host, "Error occurred during data import.");
            // The error stays on screen: a failed import doesn't open the library.
            for (long until = System.currentTimeMillis() + 2500; System.currentTimeMillis() < until; ) {
                host.idle(200);
            }
            assertTrue(part, host.current() instanceof AppDeployment);
            // A failed import leaves the deployment flag unset.
            assertFalse(part, settings().getBoolean("is_deployment", false));
        }

        File drive = Start.usbDrive(null);
        // Valid JSON that is an array and not an object fails while the package is read, before
        // the import button.
        Files.write(new File(drive, "package.json").toPath(), "[\"not a package\"]".getBytes(StandardCharsets.UTF_8));
        host.attachUsbDrive(drive);
        host.start(host.launcher());
        Start.pickPackage(host);
        Start.awaitText(host, "Could not read archive!");
    }
}
