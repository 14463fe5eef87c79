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
 * intent (true and false as booleans, whole numbers as longs), and
 * -Dinput="type:id=text;click:id-or-text;menu:id;dialog:button-text;back" plays the user's taps
 * and typing, one screen after another; a tap waits for its view to show, scrolling the lists to
 * it, and on a list's row chooses that row. "hold:id-or-text" long-presses the view;
 * "tap:id-or-text=x,y" and "hold:id-or-text=x,y" touch the view at that point (its own pixels);
 * "enter:id" presses the keyboard's action key on the field; "menu:id" taps the app bar's item (one
 * with a search view opens it); "back" closes the dialog in front first; "seek:id=progress" drags
 * that seek bar to progress. Toasts print as "[toast] text". Web views load the pages the app asks
 * for (their clients hear them finish) and the scripts the app sends them are printed
 * ("[script] ..."). On a web page, "link:text-or-href" taps that link and "web:name=value&..."
 * fills in the page's form and sends it; in the system's document picker, "pick:path" picks a
 * file, or with a trailing / a folder, of the USB drive, and "pick:" backs out; "wait:seconds" lets
 * the app run on; "start:class,k=v,..." starts a declared activity with those extras, as Android
 * starts any. -Dusb=folder plugs in a USB drive holding that folder's files; -Dgms=account-id
 * installs Google Play services, whose sign-in returns that Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        Host.DeviceWebView.browser = host;
        Host.api();
        if (!System.getProperty("usb", "").isEmpty()) {
            host.attachUsbDrive(new java.io.File(System.getProperty("usb")));
        }
        if (!System.getProperty("gms", "").isEmpty()) {
            host.installPlayServices();
            com.google.android.gms.auth.api.signin.GoogleSignIn.hostAccount =
                    new com.google.android.gms.auth.api.signin.GoogleSignInAccount(System.getProperty("gms"), "host-auth-code");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(host.app, System.getProperty("activity", LannelorMainActivity.class.getName()));
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        host.start(extras(intent, System.getProperty("extras", "")));
        int toasts = toasts(host, 0);
        host.print(host.screen() + page(host));
        for (String step : System.getProperty("input", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            host.print("> " + step.trim());
            act(host, step.trim());
            host.idle();
            toasts = toasts(host, toasts);
            host.print(host.screen() + page(host));
        }
        apistub.ApiStub.stop();
    }

    /** Prints the toasts shown since the first `from`, once each; returns how many were shown. */
    private static int toasts(Host host, int from) {
        java.util.List<android.widget.Toast> shown = shadowOf(host.app).getShownToasts();
        for (int i = from; i < shown.size(); i++) {
            host.print("[toast] " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(shown.get(i)), "text"));
        }
        return shown.size();
    }

    /** Puts the extras k=v,k=v into the intent: true and false as booleans, whole numbers as longs, else strings. */
    private static Intent extras(Intent intent, String extras) {
        for (String kv : extras.split(",")) {
            if (kv.contains("=")) {
                String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
                if (v.equals("true") || v.equals("false")) {
                    intent.putExtra(k, Boolean.parseBoolean(v));
                } else if (v.matches("-?\\d+")) {
                    intent.putExtra(k, Long.parseLong(v));
                } else {
                    intent.putExtra(k, v);
                }
            }
        }
        return intent;
    }

    private static void act(Host host, String step) throws Exception {
        Activity a = host.current();
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "type":
                ((EditText) find(host, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
            case "dialog":
                // The tap goes to the view under the finger that takes taps: a list cell around its
                // text, or the row of a list (ListView), which the list chooses.
                View tapped = find(host, arg);
                while (!tapped.isClickable() && tapped.getParent() instanceof View) {
                    if (tapped.getParent() instanceof android.widget.AbsListView) {
                        android.widget.AbsListView list = (android.widget.AbsListView) tapped.getParent();
                        int position = list.getPositionForView(tapped);
                        list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    tapped = (View) tapped.getParent();
                }
                tapped.performClick();
                break;
            case "tap":
            case "hold":
                java.util.regex.Matcher at = java.util.regex.Pattern.compile("(.+)=(-?[\\d.]+),(-?[\\d.]+)").matcher(arg);
                if (at.matches()) {
                    // A finger on the view at (x, y) of its own pixels: down, then up after a tap's
                    // 0.1 s or after the long-press timeout, the app running in between.
                    View touched = find(host, at.group(1));
                    float x = Float.parseFloat(at.group(2)), y = Float.parseFloat(at.group(3));
                    long down = android.os.SystemClock.uptimeMillis();
                    touched.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(verb.equals("tap")
                            ? 100 : android.view.ViewConfiguration.getLongPressTimeout() + 100));
                    touched.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                            android.view.MotionEvent.ACTION_UP, x, y, 0));
                } else if (verb.equals("hold")) {
                    // A long press on the view that takes long presses around the text (a library cell).
                    View held = find(host, arg);
                    while (!held.isLongClickable() && held.getParent() instanceof View) {
                        held = (View) held.getParent();
                    }
                    held.performLongClick();
                } else {
                    throw new IllegalArgumentException("tap needs a point: " + step);
                }
                break;
            case "enter":
                // The keyboard's action key on the field (search, go, done...): the action the field
                // asks for, or as the keyboard picks it, next with a field below, else done.
                TextView field = (TextView) find(host, arg);
                int action = field.getImeActionLabel() != null ? field.getImeActionId()
                        : field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                if (action == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED) {
                    action = field.focusSearch(View.FOCUS_DOWN) != null ? android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
                            : android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
                }
                field.onEditorAction(action);
                break;
            case "web":
                submit(host, arg);
                break;
            case "link":
                link(host, arg);
                break;
            case "seek":
                drag((android.widget.SeekBar) find(host, arg.substring(0, arg.indexOf('='))),
                        Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + Long.parseLong(arg) * 1000; System.currentTimeMillis() < end; ) {
                    host.idle(200);
                }
                break;
            case "pick":
                if (arg.isEmpty()) {
                    host.answer(Activity.RESULT_CANCELED, null);
                } else {
                    host.answer(Activity.RESULT_OK, new Intent().setData(arg.endsWith("/")
                            ? android.provider.DocumentsContract.buildTreeDocumentUri(Host.UsbDrive.AUTHORITY,
                                    Host.UsbDrive.VOLUME + ":" + arg.substring(0, arg.length() - 1))
                            : android.provider.DocumentsContract.buildDocumentUri(Host.UsbDrive.AUTHORITY,
                                    Host.UsbDrive.VOLUME + ":" + arg)));
                }
                break;
            case "menu":
                // The item of the app bar (or its overflow) as the toolbar taps it: an item with a
                // collapsible action view (a SearchView) expands; elsewhere the options menu's item.
                int item = host.app.getResources().getIdentifier(arg, "id", host.app.getPackageName());
                android.view.Menu bar = menu(a.getWindow().getDecorView(), item);
                if (bar != null) {
                    bar.performIdentifierAction(item, 0);
                } else {
                    shadowOf(a).clickMenuItem(item);
                }
                break;
            case "back":
                // The back key goes to the dialog in front (a cancelable one closes), else to the
                // screen, whose app bar first closes an open search field.
                Dialog shown = ShadowDialog.getLatestDialog();
                for (int key : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                    (shown != null && shown.isShowing() ? shown.getWindow() : a.getWindow()).getCallback()
                            .dispatchKeyEvent(new android.view.KeyEvent(key, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            case "start":
                host.start(extras(new Intent().setClassName(host.app, arg.split(",")[0]), arg));
                break;
            default:
                throw new IllegalArgumentException("unknown input " + step);
        }
    }

    /**
     * A view by its id name, or else the visible view that shows that text, on the dialog in front
     * or else the screen; the user waits up to 30 s for it to show.
     */
    public static View find(Host host, String key) {
        int id = host.app.getResources().getIdentifier(key, "id", host.app.getPackageName());
        if (id == 0) {
            id = host.app.getResources().getIdentifier(key, "id", "android");
        }
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Dialog d = ShadowDialog.getLatestDialog();
            View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : host.current().getWindow().getDecorView();
            View v = look(root, id, key);
            if (v == null) {
                v = scrolled(root, id, key);
            }
            if (v != null) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalArgumentException("no view " + key + " on " + host.screen());
            }
            host.idle(200);
        }
    }

    private static View look(View root, int id, String key) {
        View v = id != 0 ? root.findViewById(id) : null;
        return v == null || v.getVisibility() != View.VISIBLE ? byText(root, key) : v;
    }

    /**
     * Scrolls each list under v (RecyclerView, ListView) row by row, as the user scrolls, until it
     * shows the view; a list that does not hold it goes back where it was. Null if none holds it
     * (a ScrollView's rows are all laid out: look finds them unscrolled).
     */
    private static View scrolled(View v, int id, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof androidx.recyclerview.widget.RecyclerView || v instanceof android.widget.AbsListView) {
            boolean recycler = v instanceof androidx.recyclerview.widget.RecyclerView;
            androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = recycler ? ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() : null;
            int count = recycler ? adapter == null ? 0 : adapter.getItemCount() : ((android.widget.AbsListView) v).getCount();
            int first = recycler ? ((androidx.recyclerview.widget.RecyclerView) v).getChildCount() == 0 ? 0
                    : ((androidx.recyclerview.widget.RecyclerView) v).getChildAdapterPosition(((android.view.ViewGroup) v).getChildAt(0))
                    : ((android.widget.AbsListView) v).getFirstVisiblePosition();
            int top = ((android.view.ViewGroup) v).getChildCount() == 0 ? 0 : ((android.view.ViewGroup) v).getChildAt(0).getTop() - v.getPaddingTop();
            for (int i = 0; i <= count; i++) {
                int row = i < count ? i : Math.max(first, 0), offset = i < count ? 0 : top;
                if (recycler && ((androidx.recyclerview.widget.RecyclerView) v).getLayoutManager()
                        instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                    ((androidx.recyclerview.widget.LinearLayoutManager) ((androidx.recyclerview.widget.RecyclerView) v).getLayoutManager())
                            .scrollToPositionWithOffset(row, offset);
                } else if (recycler) {
                    ((androidx.recyclerview.widget.RecyclerView) v).scrollToPosition(row);
                } else {
                    ((android.widget.AbsListView) v).setSelectionFromTop(row, offset);
                }
                // the list lays out its rows at the new place, as the next frame does
                v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                View found = i < count ? look(v, id, key) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = scrolled(((android.view.ViewGroup) v).getChildAt(i), id, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The menu of the action menu view (an app bar's) under v that holds the item, or null. */
    private static android.view.Menu menu(View v, int item) {
        android.view.Menu m = v instanceof androidx.appcompat.widget.ActionMenuView ? ((androidx.appcompat.widget.ActionMenuView) v).getMenu()
                : v instanceof android.widget.ActionMenuView ? ((android.widget.ActionMenuView) v).getMenu() : null;
        if (m != null && m.findItem(item) != null) {
            return m;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            m = menu(((android.view.ViewGroup) v).getChildAt(i), item);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * The user drags the seek bar's thumb to progress and lets go: the bar tells its listener as
     * a SeekBar does (the progress comes from the user).
     */
    private static void drag(android.widget.SeekBar bar, int progress) {
        android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, progress),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        listener.onStopTrackingTouch(bar);
    }

    // The browser's part: Robolectric's WebView shows nothing, so the page the web view loaded
    // (Host.DeviceWebView) is fetched here, its text shown, its links followed and its form sent
    // as a browser does.

    /** The page each load of a web view shows: its URL and HTML (once its form is sent, the answer's). */
    private static final java.util.Map<String[], String[]> pages = new java.util.WeakHashMap<>();

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView found = webView(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The URL and HTML of the page the web view on the screen shows, or null without one: its
     * data, the app's asset for file:///android_asset/, else what the URL serves.
     */
    private static String[] shown(Host host) throws java.io.IOException {
        String[] load = loaded(host);
        if (load == null) {
            return null;
        }
        String[] page = pages.get(load);
        if (page == null) {
            String url = load[1], asset = "file:///android_asset/";
            page = new String[]{url, load[2] != null ? load[2] : url.startsWith("http")
                    ? read((java.net.HttpURLConnection) new java.net.URL(url).openConnection())
                    : url.startsWith(asset) ? read(host.app.getAssets().open(url.substring(asset.length())))
                    : url.startsWith("file:") ? read(new java.net.URL(url).openStream()) : ""};
            pages.put(load, page);
        }
        return page;
    }

    /** The last load of the web view on the screen (Host.DeviceWebView.page), or null. */
    private static String[] loaded(Host host) {
        android.webkit.WebView view = host.current() == null ? null : webView(host.current().getWindow().getDecorView());
        return view == null ? null : ((Host.DeviceWebView) shadowOf(view)).page;
    }

    /**
     * A tap on the link of the web page on the screen that shows this text or has this href: the
     * web view's client hears of it first, as a WebView hands it over, and unless it takes it the
     * page loads.
     */
    public static void link(Host host, String link) throws java.io.IOException {
        String[] page = shown(host);
        if (page == null) {
            throw new IllegalArgumentException("no web page on " + host.screen());
        }
        android.webkit.WebView view = webView(host.current().getWindow().getDecorView());
        for (org.jsoup.nodes.Element a : org.jsoup.Jsoup.parse(page[1], page[0]).select("a[href]")) {
            if (a.text().equalsIgnoreCase(link) || a.attr("href").equals(link) || a.absUrl("href").equals(link)) {
                String url = a.absUrl("href");
                android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(view, new android.webkit.WebResourceRequest() {
                    public Uri getUrl() {
                        return Uri.parse(url);
                    }

                    public boolean isForMainFrame() {
                        return true;
                    }

                    public boolean isRedirect() {
                        return false;
                    }

                    public boolean hasGesture() {
                        return true;
                    }

                    public String getMethod() {
                        return "GET";
                    }

                    public java.util.Map<String, String> getRequestHeaders() {
                        return java.util.Collections.emptyMap();
                    }
                })) {
                    view.loadUrl(url);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no link " + link + " on " + page[0]);
    }

    /** The text of the web page on the screen (empty without one). */
    public static String page(Host host) throws java.io.IOException {
        String[] page = shown(host);
        return page == null ? "" : "-- page " + page[0] + "\n  " + org.jsoup.Jsoup.parse(page[1]).body().text() + "\n";
    }

    /**
     * Fills the fields of the form on the web page (name=value&...; values URL-encoded) and sends
     * it; a redirect goes to the web view's client first, as the WebView hands it over.
     */
    public static void submit(Host host, String fields) throws java.io.IOException {
        String[] page = shown(host);
        android.webkit.WebView view = webView(host.current().getWindow().getDecorView());
        org.jsoup.nodes.Element form = org.jsoup.Jsoup.parse(page[1], page[0]).selectFirst("form");
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        for (org.jsoup.nodes.Element input : form.select("input[name]")) {
            values.put(input.attr("name"), input.attr("value"));
        }
        for (String field : fields.split("&")) {
            values.put(java.net.URLDecoder.decode(field.substring(0, field.indexOf('=')), "UTF-8"),
                    java.net.URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
        }
        StringBuilder body = new StringBuilder();
        for (java.util.Map.Entry<String, String> value : values.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(value.getKey(), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(value.getValue(), "UTF-8"));
        }
        String action = form.absUrl("action");
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(action).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String html = read(connection);
        String location = connection.getHeaderField("Location");
        if (location == null) {
            pages.put(loaded(host), new String[]{action, html});
        } else if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location)) {
            view.loadUrl(new java.net.URL(new java.net.URL(action), location).toString());
        }
    }

    private static String read(java.net.HttpURLConnection connection) throws java.io.IOException {
        return read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static String read(java.io.InputStream in) throws java.io.IOException {
        try (java.io.InputStream stream = in) {
            return stream == null ? "" : new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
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
