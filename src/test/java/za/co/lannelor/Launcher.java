package za.co.lannelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the API stand-in, then LannelorMainActivity with the
 * launcher intent as Android does on a fresh install, and prints every screen the app reaches.
 * -Dactivity=class starts another declared activity, -Ddata=uri and -Dextras=k=v,k=v fill the
 * intent, and -Dinput="type:id=text;click:id-or-text;menu:id;dialog:button-text;back" plays the
 * user's taps and typing, one screen after another.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        Host.api();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(host.app, System.getProperty("activity", LannelorMainActivity.class.getName()));
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        for (String kv : System.getProperty("extras", "").split(",")) {
            if (kv.contains("=")) {
                String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
                if (v.equals("true") || v.equals("false")) {
                    intent.putExtra(k, Boolean.parseBoolean(v));
                } else {
                    intent.putExtra(k, v);
                }
            }
        }
        host.start(intent);
        host.print(host.screen());
        for (String step : System.getProperty("input", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            host.print("> " + step.trim());
            act(host, step.trim());
            host.idle();
            host.print(host.screen());
        }
        apistub.ApiStub.stop();
    }

    private static void act(Host host, String step) {
        Activity a = host.current();
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        switch (verb) {
            case "type":
                ((EditText) find(host, root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
            case "dialog":
                find(host, root, arg).performClick();
                break;
            case "menu":
                shadowOf(a).clickMenuItem(host.app.getResources().getIdentifier(arg, "id", host.app.getPackageName()));
                break;
            case "back":
                a.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown input " + step);
        }
    }

    /** A view by its id name, or else the visible view that shows that text. */
    private static View find(Host host, View root, String key) {
        int id = host.app.getResources().getIdentifier(key, "id", host.app.getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        if (v == null) {
            v = byText(root, key);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + key + " on " + host.screen());
        }
        return v;
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
