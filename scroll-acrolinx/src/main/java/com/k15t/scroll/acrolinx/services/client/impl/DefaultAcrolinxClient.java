/*
 * Wraps the Acrolinx REST API behind three calls. Every request is built by request and sent by
 * send. Calls that act for the user go through authenticated, which takes the token from the cache
 * or the token field, signs in when there is none, and retries once after a 401. Answers pass
 * through expect, which turns an unexpected status into an IllegalStateException carrying the
 * server's error text, and then through read, which parses the JSON and reports any parse or shape
 * error as an unreadable answer. performCheck posts the content and then polls the result link
 * until the server answers 200 or the limits run out.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.cache.Cache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.client.GuidanceProfile;
import com.k15t.scroll.acrolinx.services.task.scm.ExecutionInterruptedException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Talks to the Acrolinx server API as one Confluence user, who signs in with the SSO password.
 * With a token cache, the token is kept per user there; without one (connection test) only in this
 * instance. Failures are unchecked exceptions whose message says what went wrong.
 */
public class DefaultAcrolinxClient implements AcrolinxClient {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Polling stops at whichever limit comes first; with one-second waits, 120 polls end after
     * about two minutes plus request time, before the five-minute limit.
     */
    private static final int MAX_POLLS = 120;
    private static final Duration MAX_CHECK_TIME = Duration.ofMinutes(5);

    private final HttpClient httpClient;
    private final String serverUrl;
    private final String ssoPassword;
    private final String username;
    private final String clientVersion;
    private final Cache<String, String> tokenCache;
    /**
     * The last token this instance signed in with; signIn always sets it, but it is only read when
     * there is no token cache.
     */
    private String token;

    DefaultAcrolinxClient(HttpClient httpClient, String serverUrl, String ssoPassword, String username, String clientVersion,
                          Cache<String, String> tokenCache) {
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        this.username = username;
        this.clientVersion = clientVersion;
        this.tokenCache = tokenCache;
    }

    @Override
    public void testConnection() throws ConnectionTestFailedException {
        try {
            // The unauthenticated server information is fetched first, so a wrong or unreachable
            // URL fails before any sign-in; read fails if data.server is missing.
            read(expect(send("GET", "/api/v1", null, null, null), 200, "Reading the server information"),
                    answer -> answer.getAsJsonObject("data").getAsJsonObject("server"));
            // Signs in anew even if a token is cached, so the SSO password itself is exercised.
            signIn();
        } catch (RuntimeException e) {
            // The checked exception keeps the runtime message, which already names the failing
            // step.
            throw new ConnectionTestFailedException(e.getMessage(), e);
        }
    }

    @Override
    public List<GuidanceProfile> getAvailableGuidanceProfiles() {
        return read(expect(authenticated("GET", "/api/v1/checking/capabilities", null, null), 200, "Reading the guidance profiles"),
                answer -> {
                    List<GuidanceProfile> profiles = new ArrayList<>();
                    // A missing data or guidanceProfiles member throws inside the reader and so
                    // surfaces as an unreadable answer.
                    for (JsonElement element : answer.getAsJsonObject("data").getAsJsonArray("guidanceProfiles")) {
                        JsonObject profile = element.getAsJsonObject();
                        JsonObject language = profile.getAsJsonObject("language");
                        profiles.add(new GuidanceProfile(string(profile, "id"), string(profile, "displayName"),
                                language != null ? string(language, "id") : null));
                    }
                    return profiles;
                });
    }

    @Override
    public AcrolinxCheckResult performCheck(String guidanceProfileId, String title, String content, long pageId, int revision,
                                            String languageKey) {
        // Starts every error message of this check, e.g. "The check of page 42 (Intro) failed on
        // the Acrolinx server (HTTP 400)." when the server sends no error object.
        String what = "The check of page " + pageId + " (" + title + ")";
        JsonObject request = new JsonObject();
        request.addProperty("content", content);
        request.add("checkOptions", new JsonObject());
        request.getAsJsonObject("checkOptions").addProperty("guidanceProfileId", guidanceProfileId);
        request.add("document", new JsonObject());
        request.getAsJsonObject("document").addProperty("reference", pageId + "/" + title);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        // The server must answer 201; the result link may be absolute, and request then uses it
        // unchanged instead of prefixing the server URL.
        String resultLink = read(expect(authenticated("POST", "/api/v1/checking/checks", body, "application/json"), 201, what),
                answer -> answer.getAsJsonObject("links").get("result").getAsString());

        long deadline = System.nanoTime() + MAX_CHECK_TIME.toNanos();
        for (int poll = 0; poll < MAX_POLLS && System.nanoTime() < deadline; poll++) {
            HttpResponse<byte[]> response = authenticated("GET", resultLink, null, null);
            // 200 means the check is done; any other status must be 202 (still running), or expect
            // throws.
            if (response.statusCode() == 200) {
                return read(response, answer -> {
                    JsonObject data = answer.getAsJsonObject("data");
                    JsonObject quality = data.getAsJsonObject("quality");
                    String scorecard = data.getAsJsonObject("reports").getAsJsonObject("scorecard").get("link").getAsString();
                    return new AcrolinxCheckResult(pageId, revision, languageKey, quality.get("score").getAsInt(),
                            toRelativePath(scorecard), DocumentStatus.parse(string(quality, "status")));
                });
            }
            JsonObject progress = read(expect(response, 202, what), answer -> answer).getAsJsonObject("progress");
            // retryAfter is in seconds; without a progress object or a retryAfter member, the loop
            // waits one second.
            long retryAfter = progress != null && progress.has("retryAfter") ? progress.get("retryAfter").getAsLong() : 1;
            try {
                // Waits retryAfter seconds, but never past the deadline: with retryAfter 3 and 1.5
                // seconds left, it sleeps 1500 ms. The max with 0 keeps a passed deadline from
                // giving a negative value, which Thread.sleep rejects.
                Thread.sleep(Math.max(0, Math.min(retryAfter * 1000, (deadline - System.nanoTime()) / 1_000_000)));
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so that callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new ExecutionInterruptedException();
            }
        }
        // Reached when the poll count or the time runs out; the check on the server is not
        // cancelled here.
        throw new IllegalStateException(what + " did not finish within " + MAX_CHECK_TIME.toMinutes() + " minutes.");
    }

    /**
     * Sends a request to the server as this client's user and gives the answer as it is. The path
     * (with query) is taken relative to the server URL and must start with "/".
     */
    public HttpResponse<byte[]> sendAuthenticated(String method, String path, byte[] body, String contentType) {
        // Unlike authenticated, this refuses absolute links and a null path, so callers only reach
        // paths on the configured server.
        Validate.isTrue(Strings.CS.startsWith(path, "/"), "Not a path on the Acrolinx server: %s", path);
        return authenticated(method, path, body, contentType);
    }

    /**
     * The target is a path on the server or a link the server gave. A 401 with a cached token drops
     * that token and signs in once more.
     */
    private HttpResponse<byte[]> authenticated(String method, String target, byte[] body, String contentType) {
        String accessToken = tokenCache != null ? tokenCache.get(username) : token;
        // Without a token it signs in first, and a 401 on that fresh token is returned as is, with
        // no second sign-in.
        HttpResponse<byte[]> response = send(method, target, body, contentType, accessToken != null ? accessToken : signIn());
        // Only a token that existed before the call counts as possibly expired and gets the single
        // retry; the field token is not cleared, but signIn overwrites it.
        if (response.statusCode() == 401 && accessToken != null) {
            if (tokenCache != null) {
                tokenCache.remove(username);
            }
            response = send(method, target, body, contentType, signIn());
        }
        return response;
    }

    private String signIn() {
        if (StringUtils.isBlank(username)) {
            throw new IllegalStateException("No signed-in Confluence user to sign in to Acrolinx with.");
        }
        // Credentials go in request headers, and a null SSO password is sent as an empty string.
        HttpResponse<byte[]> response = send(request("POST", "/api/v1/auth/sign-ins", null, null)
                .header("username", username)
                .header("password", StringUtils.defaultString(ssoPassword)));
        // 401 and 403 get their own message pointing at the SSO password; other bad statuses are
        // reported by expect below.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new IllegalStateException("The Acrolinx server refused the sign-in of user " + username
                    + "; check the SSO password" + describe(response) + ".");
        }
        // A missing or blank accessToken strips to null, which read rejects as an unreadable
        // answer.
        token = read(expect(response, 200, "The sign-in"),
                answer -> StringUtils.stripToNull(string(answer.getAsJsonObject("data"), "accessToken")));
        if (tokenCache != null) {
            tokenCache.put(username, token);
        }
        return token;
    }

    private HttpResponse<byte[]> send(String method, String target, byte[] body, String contentType, String accessToken) {
        HttpRequest.Builder builder = request(method, target, body, contentType);
        if (accessToken != null) {
            builder.header("X-Acrolinx-Auth", accessToken);
        }
        return send(builder);
    }

    private HttpRequest.Builder request(String method, String target, byte[] body, String contentType) {
        // Targets that start with "/" are appended to the server URL, and anything else is taken
        // as a full URI; a null or empty body sends none.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target.startsWith("/") ? serverUrl + target : target))
                .timeout(REQUEST_TIMEOUT)
                .header("X-Acrolinx-Client", clientVersion)
                .method(method, body != null && body.length > 0
                        ? HttpRequest.BodyPublishers.ofByteArray(body) : HttpRequest.BodyPublishers.noBody());
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        return builder;
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder builder) {
        try {
            return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            // Names the server URL, and falls back to the exception's class name when its message
            // is blank.
            throw new IllegalStateException("Cannot reach the Acrolinx server at " + serverUrl + " ("
                    + StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()) + ").", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionInterruptedException();
        }
    }

    private HttpResponse<byte[]> expect(HttpResponse<byte[]> response, int status, String what) {
        if (response.statusCode() != status) {
            throw new IllegalStateException(what + " failed on the Acrolinx server" + describe(response) + ".");
        }
        return response;
    }

    /**
     * Reads a JSON answer; a missing part or a value that doesn't fit makes the answer unreadable.
     */
    private <T> T read(HttpResponse<byte[]> response, Function<JsonObject, T> reader) {
        try {
            // The body is decoded as UTF-8 and must hold a JSON object at the top; an array or a
            // primitive throws and is reported below.
            T value = reader.apply(JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A reader that yields null counts as unreadable too, so callers never get null back.
            Validate.notNull(value);
            return value;
        } catch (RuntimeException e) {
            throw new IllegalStateException("Unreadable answer from " + response.uri() + ": not the expected JSON.", e);
        }
    }

    /**
     * The status and, where the server sent one, the title and detail of its error object.
     */
    private String describe(HttpResponse<byte[]> response) {
        try {
            // A body without an error object gives null here; reading its members then throws,
            // which lands in the fallback.
            JsonObject error = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("error");
            // E.g. status 400 with title T and detail D gives " (HTTP 400: T – D)"; members
            // missing inside the object show as null.
            return " (HTTP " + response.statusCode() + ": " + string(error, "title") + " – " + string(error, "detail") + ")";
        } catch (RuntimeException e) {
            return " (HTTP " + response.statusCode() + ")";
        }
    }

    /**
     * The scorecard link relative to the server URL, starting with "/".
     */
    private String toRelativePath(String link) {
        // E.g. server URL path "/acrolinx" and a link with path "/acrolinx/reports/7" and query
        // "a=b" give "/reports/7?a=b".
        URI uri = URI.create(link);
        String path = Strings.CS.removeStart(uri.getRawPath(), URI.create(serverUrl).getRawPath());
        // The slash is added back when the prefix took it: server path "/acrolinx/" leaves
        // "reports/7", which becomes "/reports/7".
        return (path.startsWith("/") ? path : "/" + path) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }

    private static String string(JsonObject object, String member) {
        JsonElement element = object.get(member);
        // Absent or JSON-null members give null; present values are read with getAsString.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }
}
