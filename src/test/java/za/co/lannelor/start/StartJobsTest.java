/*
 * Runs each way the app starts from end to end against the local API: a signed-in launch, the
 * first-run start-up load, native, web, Google and link sign-ins, forgotten password,
 * registration, offline deployment from a USB drive, and push-token registration. Each test drives
 * the screens through the Start helpers, which tap views by id or visible text and wait for text
 * to appear, then checks the app's settings and, through Host.apiState(), what the server
 * recorded. Settings are read with defaults chosen so that a missing key fails the assertion.
 */
package za.co.lannelor.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.firebase.MyFirebaseService;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.ui.auth.SignInActivity;

/** One test per job of the app's start: launch, first-run load, every way in, offline deployment, push token. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The deviceId the server's device records carry for this test device; device() finds the
     * record by it.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718";

    private static SharedPreferences settings() {
        return LannelorApplication.one().getSettings();
    }

    /**
     * Scans the server's devices array and returns the first record with this deviceId.
     */
    private static JsonObject device() throws Exception {
        for (JsonElement device : Host.apiState().getAsJsonArray("devices")) {
            if (device.getAsJsonObject().get("deviceId").getAsString().equals(DEVICE)) {
                return device.getAsJsonObject();
            }
        }
        // No record yet gives null, and callers chain get() on the result, so they only work once
        // the device has registered.
        return null;
    }

    @Test
    public void aSignedInUserIsLoadedOnceThenLaunchesStraightIntoTheLibraryRegisteringTheDevice() throws Exception {
        // Host.signIn leaves the app at the "Get started" step; tapping it finishes the first load
        // and opens the library.
        Host host = Host.signIn("reader", "reader-pass-1");
        Start.tap(host, "Get started");
        assertEquals(BrowseActivity.class, host.current().getClass());

        // The registration timestamp is kept so the next launch can be shown to register the
        // device again.
        String registered = device().get("updatedDate").getAsString();
        // Relaunching goes straight to the library with no start-up load, and the stack then holds
        // that one screen only.
        host.start(host.launcher());
        assertEquals(BrowseActivity.class, host.current().getClass());
        assertEquals(1, host.stack.size());
        // Registration happens in the background, so the test waits until updatedDate differs from
        // the value kept above.
        host.await("the device to register again", () -> {
            try {
                return !device().get("updatedDate").getAsString().equals(registered);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The fresh registration is still tied to user 101.
        assertEquals(101, device().get("userId").getAsInt());
    }

    @Test
    public void firstRunLoadWaitsForTheNetworkSyncsAndGoesOnToTheLibraryByItself() {
        // A fresh app with nobody signed in.
        Host host = Start.host();
        host.start(host.launcher());
        Start.type(host, "signInUsernameText", "reader");
        Start.type(host, "signInPasswordText", "reader-pass-1");
        Start.tap(host, "sign_in_button");
        // Accept agrees to the policy; the network is cut before OK so the start-up load begins
        // offline.
        Start.tap(host, "Accept");
        host.network(false);
        Start.tap(host, "OK");
        assertEquals(StartupLoadActivity.class, host.current().getClass());
        // Offline, the load shows the network error and offers no "Get started", so it cannot move
        // on.
        Start.awaitText(host, "No network connection");
        assertFalse(Start.screen(host).contains("Get started"));

        // Once the network returns, the load retries by itself and, after the ready message, opens
        // the library without any tap.
        host.network(true);
        Start.awaitText(host, "Your library is ready.");
        host.await("the library", () -> host.current() instanceof BrowseActivity);
        // Finishing the load clears run_startup_load, so later launches skip it.
        assertFalse(settings().getBoolean("run_startup_load", true));
        // A title from the synced library appears, so the sync actually filled the library.
        Start.awaitText(host, "Interactive Atlas");
    }

    @Test
    public void nativeSignInAsksPolicyAndDownloadSettingsThenLoadsTheLibrary() {
        Host host = Host.signIn("reader", "reader-pass-1");
        // A saved user id and a non-empty token mean the session was stored.
        assertEquals(101, settings().getInt("user_id", 0));
        assertFalse(settings().getString("auth_token", "").isEmpty());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The download settings step that Host.signIn passes through leaves both download
        // preferences switched on.
        assertTrue(prefs.getBoolean("pref_downloads_enabled", false) && prefs.getBoolean("pref_auto_downloads", false));

        Start.tap(host, "Get started");
        assertEquals(BrowseActivity.class, host.current().getClass());
        assertFalse(settings().getBoolean("run_startup_load", true));
        Start.awaitText(host, "Interactive Atlas");
    }

    @Test
    public void webSignInRunsTheAuthorizePageInTheWebViewAndExchangesTheCode() throws Exception {
        Host host = Start.host();
        host.start(host.launcher());
        // Web sign-in loads the authorize page in the app's WebView; Start.screen appends the
        // shown page after a "-- page" marker with its address.
        Start.tap(host, "web_sign_in_button");
        Start.awaitText(host, "-- page https://127.0.0.1:8766/oauth/authorize");
        assertTrue(Start.screen(host).contains("provider=lannelor"));

        // Submitting the form returns a code, which the app exchanges for a session of user 102,
        // and OK then confirms the next step.
        Start.web(host, "username=scholar&password=scholar-pass-2");
        Start.tap(host, "OK");
        Start.awaitText(host, "Get started");
        assertEquals(102, settings().getInt("user_id", 0));
        // The credentials now hold the exchanged account's profile.
        assertEquals("Sam", LannelorApplication.getAuthCredentials().getFirstName());
    }

    @Test
    public void googleSignInGoesThroughPlayServicesOrElseTheWebFlow() throws Exception {
        Host host = Start.host();
        // With Play services installed and hostAccount set, Google sign-in returns that account,
        // whose auth code the app exchanges; "google-102" leads to user 102.
        host.installPlayServices();
        GoogleSignIn.hostAccount = new GoogleSignInAccount("google-102", "host-auth-code");
        host.start(host.launcher());
        Start.tap(host, "google_sign_in_button");
        Start.tap(host, "OK");
        Start.awaitText(host, "Get started");
        assertEquals(102, settings().getInt("user_id", 0));

        // Removing the Play services package makes the same button fall back to the web flow.
        org.robolectric.Shadows.shadowOf(host.app.getPackageManager()).removePackage("com.google.android.gms");
        // flag_show_login shows the sign-in screen again even though user 102 is signed in.
        host.start(host.launcher().putExtra("flag_show_login", true));
        Start.tap(host, "google_sign_in_button");
        Start.awaitText(host, "Sign in with Google");
        Start.web(host, "username=reader&password=reader-pass-1");
        Start.tap(host, "OK");
        Start.awaitText(host, "Get started");
        // The web flow signed in user 101 in place of 102.
        assertEquals(101, settings().getInt("user_id", 0));
    }

    @Test
    public void forgotPasswordMailsATemporaryPasswordThatSignsIn() throws Exception {
        Host host = Start.host();
        host.start(host.launcher());
        Start.tap(host, "sign_in_forgot_password_button");
        Start.type(host, "forgotPasswordEmailText", "newbie@lannelor.test");
        Start.tap(host, "resetPasswordBtn");
        // On success the app returns to the sign-in screen and confirms with a toast.
        host.await("the sign-in screen", () -> host.current() instanceof SignInActivity);
        assertEquals("A new password has been sent to your email address.", ShadowToast.getTextOfLatestToast());

        // The API keeps sent mails in its outbox; the last one is the reset mail, and the pattern
        // takes the run of non-space characters before the full stop as the temporary password.
        JsonArray outbox = Host.apiState().getAsJsonArray("outbox");
        String body = outbox.get(outbox.size() - 1).getAsJsonObject().get("body").getAsString();
        Matcher temporary = Pattern.compile("temporary password is (\\S+)\\.").matcher(body);
        assertTrue(body, temporary.find());
        Start.type(host, "signInUsernameText", "newbie");
        Start.type(host, "signInPasswordText", temporary.group(1));
        Start.tap(host, "sign_in_button");
        // The temporary password signs in and reaches the policy step.
        Start.awaitText(host, "Privacy Policy");
    }

    @Test
    public void registerOpensTheRegistrationPageAndTheNewAccountSignsIn() throws Exception {
        Host host = Start.host();
        host.start(host.launcher());
        Start.tap(host, "sign_in_not_registered");
        Start.awaitText(host, "Create an account");
        // A nanoTime suffix makes the username new on each run, so the account never exists
        // already.
        String name = "reader" + System.nanoTime();
        // "%40" is the form-encoded "@" of the email address.
        Start.web(host, "email=" + name + "%40lannelor.test&username=" + name
                + "&given_name=New&password=secret-1&password_confirm=secret-1");
        Start.awaitText(host, "The account " + name + " is ready.");

        // Going back leaves the registration page for the sign-in screen.
        host.current().onBackPressed();
        host.idle();
        assertEquals(SignInActivity.class, host.current().getClass());
        Start.type(host, "signInUsernameText", name);
        Start.type(host, "signInPasswordText", "secret-1");
        Start.tap(host, "sign_in_button");
        Start.tap(host, "Accept");
        Start.tap(host, "OK");
        Start.awaitText(host, "Get started");
        assertEquals(name, LannelorApplication.getAuthCredentials().getUsername());
    }

    @Test
    public void signInLinksStartTheSessionTheyCarry() throws Exception {
        Host host = Start.host();
        // The token comes straight from the API, as a sign-in link carries it.
        String token = Start.sessionToken("reader", "reader-pass-1");
        // The user part is base64 JSON without line breaks and is URL-encoded inside the link.
        String user = Base64.encodeToString("{\"id\":101,\"username\":\"reader\",\"email\":\"reader@lannelor.test\",\"imageUrl\":\"\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Start.routed returns the second activity created by the launch; for a sign-in link that
        // is the start-up load.
        assertEquals(StartupLoadActivity.class, Start.routed(host, host.launcher().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("lannelor-auth://signin?token=" + token + "&user=" + Uri.encode(user)))));
        assertEquals(101, settings().getInt("user_id", 0));
        // Ten or more entitled products show the library finished loading.
        host.await("the library loaded", () -> ProductRepo.findAllEntitled().size() >= 10);

        String linked = Start.sessionToken("scholar", "scholar-pass-2");
        // The openDoc link carries URL-safe base64 JSON with the asset, content id and a session
        // token of user 102.
        String doc = Base64.encodeToString(("{\"asset_id\":\"1001\",\"content_id\":\"9780000001001\",\"token\":\"" + linked + "\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        host.start(host.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("lannelor://openDoc/" + doc)));
        // The link's account signs in only once the user agrees.
        Start.awaitText(host, "This link signs you in to the account it came with.");
        // Until the user agrees, user 101 stays signed in.
        assertEquals(101, settings().getInt("user_id", 0));
        Start.tap(host, "Yes");
        // After "Yes" the session switches to user 102 in the background, so the test waits for
        // it.
        host.await("the exchanged session", () -> settings().getInt("user_id", 0) == 102);
        // The stored token differs from the link's, so the link's token was exchanged and not kept
        // as the session; the default makes a missing token fail.
        assertNotEquals(linked, settings().getString("auth_token", linked));
    }

    @Test
    public void offlineDeploymentImportsThePackageFromTheUsbDriveIntoTheLibrary() throws Exception {
        Host host = Start.host();
        // null removes no key, so the drive holds the full package.
        File drive = Start.usbDrive(null);
        // Cutting the network shows the import needs none.
        host.network(false);
        host.attachUsbDrive(drive);
        host.start(host.launcher());
        // An attached USB drive routes the launch to the deployment screen.
        assertEquals(AppDeployment.class, host.current().getClass());
        // Picks package.json and then the preload folder through the document picker's answers.
        Start.pickPackage(host);
        // button2 starts the import.
        Start.tap(host, "button2");
        host.await("the library", () -> host.current() instanceof BrowseActivity);
        Start.awaitText(host, "Deployment Guide");

        assertEquals(101, settings().getInt("user_id", 0));
        assertFalse(settings().getBoolean("run_startup_load", true));
        assertTrue(settings().getBoolean("is_deployment", false));
        // The PDF is copied byte for byte under "userId_assetId", here 101_5001, and the jacket
        // keeps its ISBN file name.
        assertArrayEquals(Files.readAllBytes(new File(drive, "preload/guide.pdf").toPath()),
                Files.readAllBytes(new File(LannelorApplication.one().getDownloadsDir(), "101_5001").toPath()));
        assertTrue(new File(LannelorApplication.one().getDownloadsDir(), "9780000005001.jpg").exists());
        String privateKey = com.google.gson.JsonParser.parseString(new String(Files.readAllBytes(new File(drive, "package.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("app").get("privateKey").getAsString();
        // The checksum the app now holds has check1 as a prefix of the package's private key, so
        // the app keys were taken from the package.
        assertTrue(privateKey.startsWith(LannelorApplication.one().getApplicationChecksum().check1));
        // The collection became a category named DEPLOYED with the label "Deployed".
        assertEquals("Deployed", CategoryRepo.findOneWhere("name = ?", new String[]{"DEPLOYED"}).getLabel());
    }

    @Test
    public void aNewPushTokenIsStoredAndRegistersTheDevice() throws Exception {
        Host host = Start.host();
        host.start(host.launcher());
        String token = "push-" + System.nanoTime();
        // Robolectric builds the messaging service and calls onNewToken as the platform would on a
        // new token.
        Robolectric.buildService(MyFirebaseService.class).create().get().onNewToken(token);
        // The token is stored in the app's preferences under fcmToken.
        assertEquals(token, LannelorApplication.one().getPreferences().getString("fcmToken", null));
        // Registering the device sends the token in the device's details, which happens in the
        // background.
        host.await("the device registered with the token", () -> {
            try {
                return token.equals(device().getAsJsonObject("details").get("fcmToken").getAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
