// Stand-in for the single-page-app servlet library (app servlet): serves an app's files from the class path to signed-in users, once a license is installed.
package com.k15t.spark.confluence;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.k15t.spark.base.MessageBundleProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * The init-param "resource-path" names the app's class path folder; the path info picks a file in it
 * ("/" gives index.html). "/_/messages.js" serves the message bundle for the request's locale.
 * In dev mode the files come from the folder in the system property spark.dev.dir instead
 * (spark.dev.dir + resource path + file), e.g. a module's src/main/resources.
 */
public abstract class ConfluenceAppServlet extends HttpServlet {

    public static final String MESSAGES_PATH = "/_/messages.js";

    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "html", "text/html;charset=UTF-8",
            "js", "application/javascript;charset=UTF-8",
            "css", "text/css;charset=UTF-8",
            "json", "application/json;charset=UTF-8");

    protected final LoginUriProvider loginUriProvider;
    protected final UserManager userManager;
    protected final TemplateRenderer templateRenderer;
    protected final LocaleResolver localeResolver;
    protected final ApplicationProperties applicationProperties;
    protected final ApplicationContext applicationContext;

    private String resourcePath;
    private MessageBundleProvider messageBundleProvider;

    protected ConfluenceAppServlet(LoginUriProvider loginUriProvider, UserManager userManager, TemplateRenderer templateRenderer,
                                   LocaleResolver localeResolver, ApplicationProperties applicationProperties, ApplicationContext applicationContext) {
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.localeResolver = localeResolver;
        this.applicationProperties = applicationProperties;
        this.applicationContext = applicationContext;
    }

    @Override
    public void init() throws ServletException {
        String path = StringUtils.trimToNull(getServletConfig().getInitParameter("resource-path"));
        if (path == null) {
            throw new ServletException("The init-param resource-path is missing.");
        }
        resourcePath = StringUtils.appendIfMissing(StringUtils.prependIfMissing(path, "/"), "/");
        messageBundleProvider = initMessageBundleProvider();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (userManager.getRemoteUsername(request) == null) {
            String query = request.getQueryString();
            URI current = URI.create(request.getRequestURL() + (query != null ? "?" + query : ""));
            response.sendRedirect(loginUriProvider.getLoginUri(current).toASCIIString());
            return;
        }
        if (!hasLicense()) {
            String url = escape(getLicenseManagementUrl());
            write(response, "html", ("<!DOCTYPE html><html><head><title>License required</title></head><body>"
                    + "<p>This app needs a valid license. <a href=\"" + url + "\">Manage the license</a></p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = request.getPathInfo();
        if (path == null) {
            // relative links of the app resolve against the trailing slash
            response.sendRedirect(request.getRequestURI() + "/");
            return;
        }
        if (MESSAGES_PATH.equals(path)) {
            if (messageBundleProvider == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                write(response, "js", messageBundleProvider.getBundle(localeResolver.getLocale(request)).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String file = "/".equals(path) ? "index.html" : path.substring(1);
        byte[] content = Arrays.asList(file.split("/")).contains("..") ? null : read(resourcePath + file);
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            write(response, StringUtils.substringAfterLast(file, "."), content);
        }
    }

    protected abstract String getLicenseManagementUrl();

    protected abstract boolean hasLicense();

    /**
     * Called once in init(); null means the app has no message bundle.
     */
    protected MessageBundleProvider initMessageBundleProvider() {
        return null;
    }

    protected boolean isDevMode() {
        return false;
    }

    private byte[] read(String path) throws IOException {
        if (isDevMode()) {
            File file = new File(System.getProperty("spark.dev.dir"), path);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path.substring(1))) {
            return in != null ? in.readAllBytes() : null;
        }
    }

    private static void write(HttpServletResponse response, String extension, byte[] content) throws IOException {
        String type = CONTENT_TYPES.get(extension);
        if (type == null) {
            type = StringUtils.defaultIfEmpty(URLConnection.guessContentTypeFromName("f." + extension), "application/octet-stream");
        }
        response.setContentType(type);
        response.setHeader("Cache-Control", "no-cache");
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }

    private static String escape(String text) {
        return StringUtils.replaceEach(StringUtils.defaultString(text), new String[] { "&", "<", ">", "\"", "'" },
                new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;" });
    }
}
