/*
 * Stand-in for the vendor's API server (not served here): a working replacement on loopback, run
 * in the same JVM as the app by the start command and the tests. It answers every call the app
 * makes (authentication, OAuth pages, content, annotations, tracking, vouchers, downloads, the
 * licence server, which always refuses, and a SnappBox) from in-memory state seeded from
 * seed.json.
 *
 * The OAuth side (as every route) is also served over HTTPS on port + 1 (8766), with a self-signed
 * certificate for 127.0.0.1 that keytool makes on the first start on this machine (keyStore()), so
 * that every stand-in, from any JVM, serves the same one; certificate() is what a device installs
 * to trust it.
 *
 * Use: ApiStub.start(8765) (or start() for that default port) and ApiStub.stop().
 */
package apistub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStub {

    public static final int DEFAULT_PORT = 8765;

    private static ApiStub running;

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final Set<String> methods;
        final Pattern pattern;
        final boolean locked;
        final Handler handler;

        Route(String methods, String regex, boolean locked, Handler handler) {
            this.methods = new HashSet<>(Arrays.asList(methods.split(",")));
            this.pattern = Pattern.compile(regex);
            this.locked = locked;
            this.handler = handler;
        }
    }

    final int port;
    final Store store;
    final MediaFactory media;
    private final File mediaDir;
    private final HttpServer server;
    private final HttpsServer tls;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    /** Deletes the media files when the JVM ends without stop(). */
    private final Thread cleanup = new Thread(this::deleteMedia, "apistub-cleanup");

    /** Starts the stand-in on 127.0.0.1:8765. */
    public static synchronized ApiStub start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /**
     * Starts the stand-in on 127.0.0.1:port with freshly seeded state and freshly made media
     * files. When it already runs on that port, the running one is returned as it is.
     */
    public static synchronized ApiStub start(int port) throws IOException {
        if (running != null) {
            if (running.port == port) {
                return running;
            }
            throw new IllegalStateException("The API stand-in already runs on port " + running.port);
        }
        try {
            running = new ApiStub(port);
        } catch (java.net.BindException e) {
            if (answersOn(port)) {
                throw new IllegalStateException("An API stand-in already answers on port " + port
                        + " (started from another class loader); stop that one or use it as it is", e);
            }
            throw e;
        }
        return running;
    }

    /** Whether an API stand-in (from any class loader of this or another JVM) answers on the port. */
    public static boolean answersOn(int port) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + port + "/stub/ping").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(2000);
            try (java.io.InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() == 200
                        && new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("\"apistub\"");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Stops the stand-in, drops its state and deletes its media files. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    public static synchronized boolean isRunning() {
        return running != null;
    }

    /** The running stand-in, or null. */
    public static synchronized ApiStub get() {
        return running;
    }

    /**
     * A JSON snapshot of the stand-in's state (users and entitlements, devices, vouchers,
     * annotations, tracking events, licence requests, sent mails, SnappBox cache), as served at
     * GET /stub/state.
     */
    public JsonObject state() {
        synchronized (store) {
            return store.snapshot();
        }
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private ApiStub(int port) throws IOException {
        this.port = port;
        this.mediaDir = Files.createTempDirectory("apistub-media").toFile();
        this.store = new Store(mediaDir);
        this.media = new MediaFactory(mediaDir);
        HttpServer http = null;
        HttpsServer https = null;
        try {
            store.load(Store.readSeed());
            for (Store.Product product : store.products.values()) {
                media.make(product);
                media.cover(product.id);
            }

            new AuthApi(this).register();
            new ContentApi(this).register();
            new AnnotationApi(this).register();
            new DeviceApi(this).register();

            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1), 50);
            // The JVM's TLS provider (under Robolectric, Conscrypt: the JDK's own then fails on its curves).
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(loadKeyStore(), KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (IOException e) {
            if (http != null) {
                http.stop(0);
            }
            deleteMedia();
            throw e;
        } catch (Exception e) {
            if (http != null) {
                http.stop(0);
            }
            deleteMedia();
            throw new IOException("Could not start the API stand-in", e);
        }
        server = http;
        tls = https;
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "apistub-" + port);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        tls.setExecutor(executor);
        tls.createContext("/", this::dispatch);
        tls.start();
        Runtime.getRuntime().addShutdownHook(cleanup);
    }

    private void shutdown() {
        try {
            Runtime.getRuntime().removeShutdownHook(cleanup);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down.
        }
        server.stop(0);
        tls.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        deleteMedia();
    }

    private void deleteMedia() {
        try (Stream<java.nio.file.Path> paths = Files.walk(mediaDir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // Left for the system's temp cleaner.
        }
    }

    // TLS -----------------------------------------------------------------------------------------

    private static final String KEY_STORE_PASSWORD = "apistub";

    /**
     * The PKCS12 key store with the stand-in's TLS key and its self-signed certificate for
     * 127.0.0.1 (alias "apistub"), in this machine's temp dir. The first start makes it with the
     * JDK's keytool; a store made meanwhile by another JVM is kept, so all serve the same.
     */
    static synchronized File keyStore() throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "apistub-tls-127.0.0.1.p12");
        if (file.exists()) {
            return file;
        }
        File made = new File(file.getPath() + "." + ProcessHandle.current().pid());
        made.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "apistub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1, O=apistub", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", made.getPath(), "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        try {
            Files.createLink(file.toPath(), made.toPath());
        } catch (FileAlreadyExistsException e) {
            // Another JVM made it first: that one is served.
        } finally {
            made.delete();
        }
        return file;
    }

    private static KeyStore loadKeyStore() throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(keyStore())) {
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
            return store;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The self-signed certificate the HTTPS side presents: the CA a device installs to trust it. */
    public static X509Certificate certificate() throws IOException {
        try {
            return (X509Certificate) loadKeyStore().getCertificate("apistub");
        } catch (java.security.KeyStoreException e) {
            throw new IOException(e);
        }
    }

    // Routing -------------------------------------------------------------------------------------

    /** Registers a handler that runs holding the state lock. methods: e.g. "GET" or "GET,HEAD". */
    void on(String methods, String regex, Handler handler) {
        routes.add(new Route(methods, regex, true, handler));
    }

    /** Registers a handler that takes the state lock itself (file transfers). */
    void onUnlocked(String methods, String regex, Handler handler) {
        routes.add(new Route(methods, regex, false, handler));
    }

    /** A regex for a path under a prefix, e.g. path(Routes.AUTH, "/AuthenticateUser"). */
    static String path(String prefix, String rest) {
        return (prefix.isEmpty() ? "" : Pattern.quote(prefix)) + rest;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            boolean pathMatched = false;
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(call.path);
                if (!matcher.matches()) {
                    continue;
                }
                pathMatched = true;
                if (!route.methods.contains(call.method)) {
                    continue;
                }
                call.match = matcher;
                if (route.locked) {
                    synchronized (store) {
                        route.handler.handle(call);
                    }
                } else {
                    route.handler.handle(call);
                }
                if (!call.answered()) {
                    call.empty(204);
                }
                return;
            }
            if (pathMatched) {
                call.error(405, "Method " + call.method + " is not allowed on " + call.path);
            } else {
                call.error(404, "No endpoint at " + call.path);
            }
        } catch (Exception e) {
            if (!call.answered()) {
                JsonObject payload = new JsonObject();
                payload.addProperty("error_message", "Internal error: " + e);
                call.json(500, payload);
            }
        } finally {
            exchange.close();
        }
    }
}
