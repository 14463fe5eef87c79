/*
 * Stand-in for the vendor's API server (not served here): one HTTP request and its answer, on top
 * of the JDK's HttpExchange (query, form and JSON bodies in; JSON, HTML, files and redirects out).
 */
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

final class Call {

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    Matcher match;

    private byte[] body;
    private Map<String, String> form;
    private boolean answered;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        // Doubled slashes (a base URL ending in "/" plus "/path") and a trailing slash are dropped.
        String raw = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        this.path = raw.length() > 1 && raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
        this.query = parseEncoded(exchange.getRequestURI().getRawQuery());
    }

    /** Path group n of the route's pattern, URL-decoded. */
    String group(int n) {
        return decode(match.group(n));
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        return value;
    }

    boolean isHead() {
        return method.equals("HEAD");
    }

    /** A query parameter, else a form field of a body that is not JSON. */
    String param(String name) {
        String value = query.get(name);
        if (value == null && !isJson() && !method.equals("GET") && !method.equals("HEAD")) {
            value = form().get(name);
        }
        return value;
    }

    /** The query parameters and, for a body that is not JSON, its form fields. */
    Map<String, String> params() {
        Map<String, String> all = new LinkedHashMap<>(query);
        if (!isJson() && !method.equals("GET") && !method.equals("HEAD")) {
            for (Map.Entry<String, String> field : form().entrySet()) {
                all.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return all;
    }

    boolean isJson() {
        String type = header("Content-Type");
        return type != null && type.toLowerCase().startsWith("application/json");
    }

    boolean wantsJson() {
        String accept = header("Accept");
        return isJson() || (accept != null && accept.contains("application/json") && !accept.contains("text/html"));
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                body = out.toByteArray();
            }
        }
        return body;
    }

    Map<String, String> form() {
        if (form == null) {
            try {
                form = parseEncoded(new String(body(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                form = new LinkedHashMap<>();
            }
        }
        return form;
    }

    /** The body as JSON, or null when it is empty or not JSON. */
    JsonElement json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    JsonObject jsonObject() throws IOException {
        JsonElement element = json();
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // Answers -------------------------------------------------------------------------------------

    boolean answered() {
        return answered;
    }

    void json(int code, JsonElement payload) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        bytes(code, "application/json; charset=utf-8", payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON answer carrying only an error_message. */
    void error(int code, String message) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("error_message", message);
        json(code, payload);
    }

    void html(int code, String page) throws IOException {
        bytes(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        empty(302);
    }

    void empty(int code) throws IOException {
        answered = true;
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    void bytes(int code, String contentType, byte[] data) throws IOException {
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (isHead()) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    void file(String contentType, File file) throws IOException {
        answered = true;
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + file.getName() + "\"");
        if (isHead()) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    // Helpers -------------------------------------------------------------------------------------

    static Map<String, String> parseEncoded(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // The first value of a repeated key wins.
            values.putIfAbsent(key, value);
        }
        return values;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
