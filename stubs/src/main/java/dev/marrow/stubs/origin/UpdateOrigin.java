// Stand-in for the update origin (a server that can't be had here): it answers the bootstrap's update check
// from the files it holds in one folder and serves those files. Nothing is canned; every value comes from the files.
package dev.marrow.stubs.origin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * {@code UpdateOrigin <folder> [port]} listens on 127.0.0.1 (port 0 picks a free one) and speaks what the
 * bootstrap's {@code UpdateCheck} reads and writes:
 * <ul>
 * <li>{@code POST /api/v0/update} with a JSON object of strings (the census: install, session, minecraft,
 * bootstrap, runtime, instrumentation, os). The answer offers {@code runtime-<commit>.jar} and
 * {@code bootstrap-<commit>.jar} from the folder as halves {@code {"url","hash","commit","bytes"}}: hash and
 * byte count are computed from the file, the commit is the file name's part after the dash (the first 12 hex
 * digits of the hash for a plain {@code runtime.jar}/{@code bootstrap.jar}). A half the client already runs
 * (its census names the same hash) is left out, and so is a file past the client's 16 MiB bound for one half; with
 * no half left the answer is {@code {"current":true}}. Answers stay far below the client's 64 KiB bound.</li>
 * <li>{@code GET /blobs/<file name>} serves such a file; a name the folder no longer holds is a 404.</li>
 * </ul>
 * The folder is read on every request, so files may be put in or taken out while it runs.
 */
public final class UpdateOrigin {
    /** The census keys the bootstrap sends. */
    static final List<String> CENSUS = List.of("install", "session", "minecraft", "bootstrap", "runtime", "instrumentation", "os");
    /** The same bound the client puts on a check answer; a census is far smaller. */
    static final int BODY_LIMIT = 65_536;
    /** The client's ceiling for one downloaded half; a larger file is not offered. */
    static final long HALF_LIMIT = 16L * 1024 * 1024;
    private static final Pattern OFFER = Pattern.compile("(runtime|bootstrap)(?:-([A-Za-z0-9._]+))?\\.jar");

    private final Path folder;
    private final HttpServer server;

    public UpdateOrigin(Path folder, int port) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v0/update", this::check);
        server.createContext("/blobs/", this::blob);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] arguments) throws IOException {
        if (arguments.length < 1 || arguments.length > 2) {
            System.err.println("usage: UpdateOrigin <folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(arguments[0]).toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) {
            System.err.println("no such folder: " + folder);
            System.exit(2);
        }
        UpdateOrigin origin = new UpdateOrigin(folder, arguments.length == 2 ? Integer.parseInt(arguments[1]) : 0);
        origin.start();
        System.out.println("[origin] serving " + folder + " on http://127.0.0.1:" + origin.port());
    }

    /** One offered file: which half it is, and what the answer says about it. */
    record Offer(String half, String name, String sha256, String commit, long bytes) {
        JsonObject json() {
            JsonObject half = new JsonObject();
            half.addProperty("url", "/blobs/" + name);
            half.addProperty("hash", sha256);
            half.addProperty("commit", commit);
            half.addProperty("bytes", bytes);
            return half;
        }
    }

    /** The folder's offers, at most one per half (the newest file when several are there). */
    Map<String, Offer> offers() throws IOException {
        Map<String, Offer> offers = new java.util.TreeMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> sorted = files.filter(Files::isRegularFile)
                .sorted(java.util.Comparator.comparing(UpdateOrigin::modified))
                .toList();
            for (Path file : sorted) {
                Matcher name = OFFER.matcher(file.getFileName().toString());
                if (!name.matches()) {
                    continue;
                }
                if (Files.size(file) > HALF_LIMIT) {
                    System.out.println("[origin] " + file.getFileName() + " is past the client's " + HALF_LIMIT + " byte bound; not offered");
                    continue;
                }
                String sha256 = sha256(file);
                String commit = name.group(2) != null ? name.group(2) : sha256.substring(0, 12);
                offers.put(name.group(1), new Offer(name.group(1), file.getFileName().toString(), sha256, commit, Files.size(file)));
            }
        }
        return offers;
    }

    private void check(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("application/json")) {
                reply(exchange, 415, "{\"error\":\"application/json only\"}");
                return;
            }
            byte[] body = exchange.getRequestBody().readNBytes(BODY_LIMIT + 1);
            if (body.length > BODY_LIMIT) {
                reply(exchange, 413, "{\"error\":\"census too large\"}");
                return;
            }
            JsonObject census;
            try {
                census = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException malformed) {
                reply(exchange, 400, "{\"error\":\"census is no JSON object\"}");
                return;
            }
            for (String key : CENSUS) {
                JsonElement value = census.get(key);
                if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    reply(exchange, 400, "{\"error\":\"census lacks " + key + "\"}");
                    return;
                }
            }
            System.out.println("[origin] check: " + census);
            JsonObject answer = new JsonObject();
            for (Offer offer : offers().values()) {
                if (!offer.sha256().equals(census.get(offer.half()).getAsString())) {
                    answer.add(offer.half(), offer.json());
                }
            }
            // A half is left out rather than sent as null: the client reads a present half as an object.
            answer.addProperty("current", answer.entrySet().isEmpty());
            System.out.println("[origin] answer: " + answer);
            reply(exchange, 200, answer.toString());
        }
    }

    private void blob(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                reply(exchange, 405, "");
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/blobs/".length());
            Path file = OFFER.matcher(name).matches() ? folder.resolve(name) : null;
            if (file == null || !Files.isRegularFile(file)) {
                System.out.println("[origin] 404 for " + exchange.getRequestURI().getPath());
                reply(exchange, 404, "");
                return;
            }
            long size = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
            exchange.sendResponseHeaders(200, size);
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
            System.out.println("[origin] served " + name + " (" + size + " bytes)");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException gone) {
            return 0;
        }
    }

    static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
