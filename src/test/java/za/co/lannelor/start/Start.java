package za.co.lannelor.start;


import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import za.co.lannelor.Host;
import za.co.lannelor.Launcher;

/**
 * The user's part for the start tests: launching the app, typing, tapping (a tap waits for its
 * view, as Launcher's input does) and waiting while the app's background work comes back.
 */
final class Start {
    private Start() {
    }

    /** A fresh app, with the API stand-in answering. */
    static Host host() {
        Host.api();
        return new Host(null);
    }

    static void awaitText(Host host, String text) {
        host.await(text, () -> screen(host).contains(text));
    }

    static void type(Host host, String field, String text) {
        ((EditText) Launcher.find(host, field)).setText(text);
    }

    static void tap(Host host, String view) {
        Launcher.find(host, view).performClick();
        host.idle();
    }

    /** What the user sees: the screen, the dialog in front and the web page shown. */
    static String screen(Host host) {
        try {
            return host.screen() + Launcher.page(host);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills in and sends the form of the web page shown. */
    static void web(Host host, String fields) throws Exception {
        Launcher.submit(host, fields);
        host.idle();
    }

    /** The screen the app routes the launch to (it may move on by itself later). */
    static Class<?> routed(Host host, Intent intent) {
        List<Class<?>> created = new ArrayList<>();
        ActivityLifecycleCallback callback = (activity, stage) -> {
            if (stage == Stage.CREATED) {
                created.add(activity.getClass());
            }
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(callback);
        host.start(intent);
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(callback);
        return created.get(1);
    }

    /** A session token the API issues for the user (what a sign-in link carries). */
    static String sessionToken(String user, String password) throws Exception {
        return get("http://127.0.0.1:8765/auth/AuthenticateUser?provider=LANNELOR&userId=" + user
                + "&password=" + password).get("authToken").getAsString();
    }

    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * A USB drive with a deployment package (the user, the app's checksum keys, no licences, one
     * PDF with its jacket in the preload folder, a collection), without the part named (or whole).
     */
    static File usbDrive(String without) throws Exception {
        File drive = Files.createTempDirectory("usb").toFile();
        File preload = new File(drive, "preload");
        preload.mkdir();
        byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
                .getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(preload, "guide.pdf").toPath(), pdf);
        Files.write(new File(preload, "9780000005001.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        JsonObject pkg = JsonParser.parseString("{\"user\":{\"id\":101,\"token\":\"deployed-token\"},"
                + "\"app\":{\"publicKey\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\",\"privateKey\":\"" + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\"},"
                + "\"licenses\":[],\"assets\":[{\"name\":\"deploy-guide\",\"id\":5001,\"isbn\":\"9780000005001\","
                + "\"title\":\"Deployment Guide\",\"documentType\":\"pdf\",\"filename\":\"guide.pdf\",\"size\":" + pdf.length
                + ",\"assetUrl\":\"http://127.0.0.1:8765/files/5001/guide.pdf\",\"encrypted\":false}],"
                + "\"collections\":[{\"id\":\"DEPLOYED\",\"label\":\"Deployed\",\"children\":[\"deploy-guide\"]}]}").getAsJsonObject();
        pkg.remove(String.valueOf(without));
        Files.write(new File(drive, "package.json").toPath(), pkg.toString().getBytes(StandardCharsets.UTF_8));
        return drive;
    }

    /** The user picks the package, then its preload folder, on the USB drive. */
    static void pickPackage(Host host) {
        tap(host, "button1");
        host.answer(Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(
                Host.UsbDrive.AUTHORITY, Host.UsbDrive.VOLUME + ":package.json")));
        host.idle();
        host.answer(Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                Host.UsbDrive.AUTHORITY, Host.UsbDrive.VOLUME + ":preload")));
        host.idle();
    }
}
