// Stand-in for the Acrolinx platform server, which can't be had here: a small HTTP server speaking the documented
// platform API shapes the plugin's client uses (server info, sign-in, capabilities, checks, polling, scorecard).
// The score is computed from the content it receives by a few plain rules.
package stubs.acrolinx;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcrolinxServerStub {

    static final List<String[]> DEFAULT_PROFILES = List.of(
            new String[] {"en-standard", "English Standard", "en"},
            new String[] {"de-standard", "Deutsch Standard", "de"});
    static final Set<String> DISCOURAGED = Set.of("very", "really", "basically", "utilize", "leverage", "actually", "simply");
    static final long DONE_AFTER_MILLIS = 300;

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "acrolinx-stub");
        t.setDaemon(true);
        return t;
    });
    private final String ssoPassword;
    private final List<String[]> profiles;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Check> checks = new ConcurrentHashMap<>();

    private static final class Check {
        final String id = UUID.randomUUID().toString();
        final long created = System.currentTimeMillis();
        final List<String> issues = new ArrayList<>();
        volatile int polls;
        int score = 100;

        String status() {
            return score >= 80 ? "green" : score >= 50 ? "yellow" : "red";
        }
    }

    private AcrolinxServerStub(int port, String ssoPassword, List<String[]> profiles) throws IOException {
        this.ssoPassword = ssoPassword;
        this.profiles = profiles == null || profiles.isEmpty() ? DEFAULT_PROFILES : List.copyOf(profiles);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on the loopback address; port 0 picks a free one; null profiles means the defaults. */
    public static AcrolinxServerStub start(int port, String ssoPassword, List<String[]> profiles) throws IOException {
        AcrolinxServerStub stub = new AcrolinxServerStub(port, ssoPassword, profiles);
        stub.server.start();
        return stub;
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String password = null;
        List<String[]> profiles = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--sso-password" -> password = args[i + 1];
                case "--profiles" -> profiles = readProfiles(Path.of(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (password == null || args.length % 2 != 0) {
            System.err.println("Usage: AcrolinxServerStub --sso-password SECRET [--port N] [--profiles FILE]");
            System.exit(2);
        }
        System.out.println(start(port, password, profiles).getUrl());
    }

    /** Reads profiles, one a line: {@code id;displayName;languageId}; blank lines and {@code #} comments are skipped. */
    static List<String[]> readProfiles(Path file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            String[] parts = line.strip().split("\\s*;\\s*");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Bad profile line (want id;displayName;languageId): " + line);
            }
            result.add(parts);
        }
        return result;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String method = ex.getRequestMethod();
            if (path.startsWith("/scorecard/") && method.equals("GET")) {
                scorecard(ex, checks.get(path.substring("/scorecard/".length())));
            } else if (path.equals("/api/v1") && method.equals("GET")) {
                send(ex, 200, Map.of("data", Map.of("server", Map.of("name", "Acrolinx Server Stand-in", "version", "1.0.0"))));
            } else if (path.equals("/api/v1/auth/sign-ins") && method.equals("POST")) {
                signIn(ex);
            } else if (!path.startsWith("/api/v1/")) {
                error(ex, 404, "notFound", "Not found", path);
            } else if (!tokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("X-Acrolinx-Auth")))) {
                error(ex, 401, "auth", "Not authenticated", "A valid X-Acrolinx-Auth header is required.");
            } else if (path.equals("/api/v1/checking/capabilities") && method.equals("GET")) {
                capabilities(ex);
            } else if (path.equals("/api/v1/checking/checks") && method.equals("POST")) {
                submit(ex);
            } else if (path.startsWith("/api/v1/checking/checks/") && method.equals("GET")) {
                poll(ex, path, checks.get(path.substring("/api/v1/checking/checks/".length())));
            } else {
                error(ex, 404, "notFound", "Not found", method + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "internal", "Internal error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex) throws IOException {
        String username = ex.getRequestHeaders().getFirst("username");
        String password = ex.getRequestHeaders().getFirst("password");
        if (username == null || username.isBlank() || !ssoPassword.equals(password)) {
            error(ex, 401, "auth", "Sign-in failed", "Username missing or wrong SSO password.");
            return;
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, username);
        send(ex, 200, Map.of("data", Map.of("accessToken", token, "user", Map.of("username", username))));
    }

    private void capabilities(HttpExchange ex) throws IOException {
        List<Object> list = new ArrayList<>();
        for (String[] p : profiles) {
            String language = Locale.forLanguageTag(p[2]).getDisplayLanguage(Locale.ENGLISH);
            list.add(Map.of("id", p[0], "displayName", p[1],
                    "language", Map.of("id", p[2], "displayName", language.isEmpty() ? p[2] : language)));
        }
        send(ex, 200, Map.of("data", Map.of("guidanceProfiles", list)));
    }

    private void submit(HttpExchange ex) throws IOException {
        JsonObject body;
        try (InputStream in = ex.getRequestBody()) {
            JsonElement parsed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.has("content") || !body.get("content").isJsonPrimitive()) {
            error(ex, 400, "badRequest", "Invalid check request", "A JSON body with \"content\" is required.");
            return;
        }
        JsonObject options = body.has("checkOptions") && body.get("checkOptions").isJsonObject()
                ? body.getAsJsonObject("checkOptions") : new JsonObject();
        String profileId = options.has("guidanceProfileId") ? options.get("guidanceProfileId").getAsString() : null;
        if (profiles.stream().noneMatch(p -> p[0].equals(profileId))) {
            error(ex, 400, "badRequest", "Unknown guidance profile", "No guidance profile with id " + profileId);
            return;
        }
        Check check = new Check();
        rate(check, body.get("content").getAsString());
        checks.put(check.id, check);
        send(ex, 201, Map.of("data", Map.of("id", check.id),
                "links", Map.of("result", base(ex) + "/api/v1/checking/checks/" + check.id)));
    }

    private void poll(HttpExchange ex, String path, Check check) throws IOException {
        if (check == null) {
            error(ex, 404, "notFound", "Unknown check", path);
        } else if (check.polls == 0 && System.currentTimeMillis() - check.created < DONE_AFTER_MILLIS) {
            check.polls++;
            send(ex, 202, Map.of("progress", Map.of("percent", 50, "message", "Checking...", "retryAfter", 1),
                    "links", Map.of("poll", base(ex) + path)));
        } else {
            send(ex, 200, Map.of("data", Map.of("id", check.id,
                    "quality", Map.of("score", check.score, "status", check.status()),
                    "reports", Map.of("scorecard", Map.of("link", base(ex) + "/scorecard/" + check.id)))));
        }
    }

    private void scorecard(HttpExchange ex, Check check) throws IOException {
        if (check == null) {
            error(ex, 404, "notFound", "Unknown check", ex.getRequestURI().getPath());
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Scorecard</title>"
                + "</head><body><h1>Scorecard</h1><p>Score: <b>" + check.score + "</b> (" + check.status() + ")</p>");
        html.append(check.issues.isEmpty() ? "<p>No issues found.</p>" : "<ul>");
        check.issues.forEach(issue -> html.append("<li>").append(escape(issue)).append("</li>"));
        html.append(check.issues.isEmpty() ? "" : "</ul>").append("</body></html>");
        write(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    /** Scores the content: 100 less 5 per sentence over 25 words, 5 per doubled word, 3 per discouraged word; floor 0. */
    static void rate(Check check, String content) {
        String text = TAG.matcher(content).replaceAll(" ").replace("&nbsp;", " ").strip();
        for (String sentence : text.isEmpty() ? new String[0] : SENTENCE_END.split(text)) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(sentence);
            while (m.find()) {
                words.add(m.group().toLowerCase(Locale.ROOT));
            }
            if (words.size() > 25) {
                check.score -= 5;
                check.issues.add("Long sentence (" + words.size() + " words): " + String.join(" ", words.subList(0, 8)) + " ...");
            }
            for (int i = 0; i < words.size(); i++) {
                if (i > 0 && words.get(i).equals(words.get(i - 1))) {
                    check.score -= 5;
                    check.issues.add("Doubled word: \"" + words.get(i) + " " + words.get(i) + "\"");
                }
                if (DISCOURAGED.contains(words.get(i))) {
                    check.score -= 3;
                    check.issues.add("Discouraged word: \"" + words.get(i) + "\"");
                }
            }
        }
        check.score = Math.max(0, check.score);
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? getUrl() : "http://" + host;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void error(HttpExchange ex, int status, String type, String title, String detail) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", type);
        error.put("title", title);
        error.put("detail", detail);
        error.put("status", status);
        send(ex, status, Map.of("error", error));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        write(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void write(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
