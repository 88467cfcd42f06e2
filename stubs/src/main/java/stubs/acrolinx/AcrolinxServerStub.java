// Stand-in for the Acrolinx server: a small HTTP server speaking the documented API shapes the plugin's client uses
// (server info, sign-in, capabilities, checks, polling, scorecard); it scores the content it gets by a few plain rules.
package stubs.acrolinx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AcrolinxServerStub {

    private static final List<String[]> DEFAULT_PROFILES = List.of(new String[] {"en-standard", "English Standard", "en"},
            new String[] {"de-standard", "Deutsch Standard", "de"});
    private static final Set<String> DISCOURAGED = Set.of("very", "really", "basically", "utilize", "leverage", "actually", "simply");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String ssoPassword;
    private final List<String[]> profiles;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Check> checks = new ConcurrentHashMap<>();

    private static final class Check {
        final String id = UUID.randomUUID().toString();
        final long created = System.currentTimeMillis();
        final List<String> issues = new ArrayList<>();
        volatile boolean polled;
        int score = 100;

        String status() {
            return score >= 80 ? "green" : score >= 50 ? "yellow" : "red";
        }
    }

    private AcrolinxServerStub(int port, String ssoPassword, List<String[]> profiles) throws IOException {
        this.ssoPassword = ssoPassword;
        this.profiles = profiles == null || profiles.isEmpty() ? DEFAULT_PROFILES : List.copyOf(profiles);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free one; null profiles means the defaults. */
    public static AcrolinxServerStub start(int port, String ssoPassword, List<String[]> profiles) throws IOException {
        return new AcrolinxServerStub(port, ssoPassword, profiles);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Options: --sso-password SECRET [--port N] [--profiles FILE], the file holding one id;displayName;languageId a line. */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--sso-password") || args.length % 2 != 0
                || !Set.of("--sso-password", "--port", "--profiles").containsAll(options.keySet())) {
            System.err.println("Usage: AcrolinxServerStub --sso-password SECRET [--port N] [--profiles FILE]");
            System.exit(2);
        }
        List<String[]> profiles = options.containsKey("--profiles") ? Files.readAllLines(Path.of(options.get("--profiles"))).stream()
                .filter(l -> !l.isBlank() && !l.strip().startsWith("#")).map(l -> l.strip().split("\\s*;\\s*", 3)).toList() : null;
        if (profiles != null && profiles.stream().anyMatch(p -> p.length != 3)) {
            throw new IllegalArgumentException("Each profile line needs id;displayName;languageId.");
        }
        System.out.println(start(Integer.parseInt(options.getOrDefault("--port", "0")), options.get("--sso-password"), profiles).getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String get = ex.getRequestMethod().equals("GET") ? path : null;
            String post = ex.getRequestMethod().equals("POST") ? path : null;
            Check check = checks.get(path.substring(path.lastIndexOf('/') + 1));
            if (get != null && path.startsWith("/scorecard/") && check != null) {
                scorecard(ex, check);
            } else if ("/api/v1".equals(get)) {
                send(ex, 200, Map.of("data", Map.of("server", Map.of("name", "Acrolinx Server Stand-in", "version", "1.0.0"))));
            } else if ("/api/v1/auth/sign-ins".equals(post)) {
                signIn(ex);
            } else if (!path.startsWith("/api/v1/")) {
                error(ex, 404, "Not found", path);
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Acrolinx-Auth")))) {
                error(ex, 401, "Not authenticated", "A valid X-Acrolinx-Auth header is required.");
            } else if ("/api/v1/checking/capabilities".equals(get)) {
                send(ex, 200, Map.of("data", Map.of("guidanceProfiles", profiles.stream()
                        .map(p -> Map.of("id", p[0], "displayName", p[1], "language", Map.of("id", p[2]))).toList())));
            } else if ("/api/v1/checking/checks".equals(post)) {
                submit(ex);
            } else if (get != null && path.startsWith("/api/v1/checking/checks/") && check != null) {
                poll(ex, check);
            } else {
                error(ex, 404, "Not found", ex.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "Internal error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex) throws IOException {
        String username = ex.getRequestHeaders().getFirst("username");
        if (username == null || username.isBlank() || !ssoPassword.equals(ex.getRequestHeaders().getFirst("password"))) {
            error(ex, 401, "Sign-in failed", "Username missing or wrong SSO password.");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(ex, 200, Map.of("data", Map.of("accessToken", token)));
    }

    private void submit(HttpExchange ex) throws IOException {
        String content;
        String profileId;
        try {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            content = body.get("content").getAsString();
            profileId = body.getAsJsonObject("checkOptions").get("guidanceProfileId").getAsString();
        } catch (RuntimeException e) {
            error(ex, 400, "Invalid check request", "A JSON body with content and checkOptions.guidanceProfileId is required.");
            return;
        }
        if (profiles.stream().noneMatch(p -> p[0].equals(profileId))) {
            error(ex, 400, "Unknown guidance profile", "No guidance profile with id " + profileId);
            return;
        }
        Check check = rate(content);
        checks.put(check.id, check);
        send(ex, 201, Map.of("data", Map.of("id", check.id), "links", Map.of("result", base(ex) + "/api/v1/checking/checks/" + check.id)));
    }

    /** The first poll within 300 ms of the submission answers "in progress". */
    private void poll(HttpExchange ex, Check check) throws IOException {
        // Unlike the real Acrolinx server, which keeps answering 202 until its check has finished,
        // this stub answers 202 at most once per check, and only when the first poll comes within
        // 300 ms of the submission. Every later poll gets the final result. Client code that loops
        // on 202 therefore runs its retry path no more than once against this stub.
        if (!check.polled && System.currentTimeMillis() - check.created < 300) {
            check.polled = true;
            send(ex, 202, Map.of("progress", Map.of("retryAfter", 1)));
        } else {
            send(ex, 200, Map.of("data", Map.of("quality", Map.of("score", check.score, "status", check.status()),
                    "reports", Map.of("scorecard", Map.of("link", base(ex) + "/scorecard/" + check.id)))));
        }
    }

    private void scorecard(HttpExchange ex, Check check) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><meta charset=\"utf-8\"><title>Scorecard</title><h1>Scorecard</h1><p>Score: <b>"
                + check.score + "</b> (" + check.status() + ")</p><ul>");
        check.issues.forEach(issue -> html.append("<li>").append(issue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("</li>"));
        write(ex, 200, "text/html; charset=utf-8", html.append(check.issues.isEmpty() ? "<li>No issues found.</li>" : "").append("</ul>"));
    }

    /** Scores the content: 100 less 5 per sentence over 25 words, 5 per doubled word, 3 per discouraged word; floor 0. */
    private static Check rate(String content) {
        Check check = new Check();
        String text = content.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").strip();
        for (String sentence : text.isEmpty() ? new String[0] : text.split("(?<=[.!?])\\s+")) {
            List<String> words = Arrays.stream(sentence.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")).filter(w -> !w.isEmpty()).toList();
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
        return check;
    }

    /** Links name the host the client asked for. */
    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static void error(HttpExchange ex, int status, String title, String detail) throws IOException {
        send(ex, status, Map.of("error", Map.of("title", title, "detail", detail, "status", status)));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        write(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void write(HttpExchange ex, int status, String contentType, CharSequence body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
