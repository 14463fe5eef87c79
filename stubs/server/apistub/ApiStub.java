/*
 * Stand-in for the vendor's API server (not served here): a working replacement on loopback, run
 * in the same JVM as the app by the start command and the tests. It answers every call the app
 * makes (authentication, OAuth pages, content, annotations, tracking, vouchers, downloads, the
 * licence server, which always refuses, and a SnappBox) from in-memory state seeded from
 * seed.json.
 *
 * Use: ApiStub.start(8765) (or start() for that default port) and ApiStub.stop().
 */
package apistub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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

            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            deleteMedia();
            throw e;
        } catch (Exception e) {
            deleteMedia();
            throw new IOException("Could not start the API stand-in", e);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "apistub-" + port);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        Runtime.getRuntime().addShutdownHook(cleanup);
    }

    private void shutdown() {
        try {
            Runtime.getRuntime().removeShutdownHook(cleanup);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down.
        }
        server.stop(0);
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
