package za.co.lannelor.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.R;
import za.co.lannelor.manager.ContentManager;
import za.co.lannelor.ui.StartupLoadActivity;

/**
 * The user's way into the app for the data-layer tests: the launcher starts the app, the user signs
 * in on the sign-in screen, accepts the policy and the download settings, and the start-up load
 * runs the content sync until the library is ready.
 */
final class Flow {
    private Flow() {
    }

    /** Runs the app until the condition holds (background syncs come back on their own threads). */
    static void await(Host host, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "\n" + host.screen(), System.currentTimeMillis() < end);
            host.idle(200);
        }
    }

    /** Lets the app's queued syncs finish, so none of them runs on into the next test. */
    static void quiesce() throws InterruptedException {
        LannelorApplication app = LannelorApplication.one();
        ContentManager[] managers = {app.contentManager, app.userContentManager, app.trackingManager};
        for (ContentManager manager : managers) {
            manager.executor.shutdown();
        }
        long end = System.currentTimeMillis() + 60000;
        for (ContentManager manager : managers) {
            // The main looper keeps running meanwhile: some of the syncs' calls come back through it.
            while (!manager.executor.awaitTermination(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Launches the app, signs in and waits until the start-up load's sync (the API_SYNC broadcast
     * with its entitlements flag) is done and the screen says the library is ready.
     */
    static Host signIn(String user, String password) {
        Host.api();
        Host host = new Host(null);
        boolean[] synced = {false};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] |= intent.getBooleanExtra("SYNC_ENTITLEMENTS", false);
            }
        }, new IntentFilter("za.co.lannelor.intent.action.API_SYNC"));
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, LannelorMainActivity.class));
        Activity signIn = host.current();
        ((EditText) signIn.findViewById(R.id.signInUsernameText)).setText(user);
        ((EditText) signIn.findViewById(R.id.signInPasswordText)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        dialog(host, "Accept");
        dialog(host, "OK");
        await(host, "the library to be ready", () -> synced[0] && host.current() instanceof StartupLoadActivity
                && host.screen().contains("Get started"));
        return host;
    }

    /** Taps the button with this text on the dialog in front, once it shows. */
    static void dialog(Host host, String button) {
        await(host, "a dialog with " + button, () -> find(button) != null);
        find(button).performClick();
        host.idle();
    }

    private static Button find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        for (int id : new int[]{android.R.id.button1, android.R.id.button2}) {
            Button b = d.findViewById(id);
            if (b != null && text.contentEquals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /** The API stand-in's state snapshot (GET /stub/state). */
    static JsonObject state() {
        try (InputStream in = new URL("http://127.0.0.1:8765/stub/state").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
