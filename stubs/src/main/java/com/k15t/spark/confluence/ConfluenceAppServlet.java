// Stand-in for the maker's app servlet library: serves an app's files to signed-in users once a license is installed.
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * The init-param "resource-path" names the app's class path folder; the path info picks a file in it ("/" gives
 * index.html), read from the folder spark.dev.dir (system property) in dev mode. "/_/messages.js" is the message bundle.
 */
public abstract class ConfluenceAppServlet extends HttpServlet {

    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final LocaleResolver localeResolver;
    private String resourcePath;
    private MessageBundleProvider messageBundleProvider;

    protected ConfluenceAppServlet(LoginUriProvider loginUriProvider, UserManager userManager, TemplateRenderer templateRenderer,
                                   LocaleResolver localeResolver, ApplicationProperties applicationProperties, ApplicationContext applicationContext) {
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.localeResolver = localeResolver;
    }

    @Override
    public void init() throws ServletException {
        String path = StringUtils.trimToNull(getServletConfig().getInitParameter("resource-path"));
        if (path == null) {
            throw new ServletException("The init-param resource-path is missing.");
        }
        resourcePath = StringUtils.appendIfMissing(StringUtils.removeStart(path, "/"), "/");
        messageBundleProvider = initMessageBundleProvider();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        if (userManager.getRemoteUsername(request) == null) {
            String query = request.getQueryString();
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL() + (query != null ? "?" + query : ""))).toASCIIString());
        } else if (!hasLicense()) {
            write(response, "license.html", ("<!DOCTYPE html><title>License required</title><p>This app needs a valid license. <a href=\""
                    + getLicenseManagementUrl() + "\">Manage the license</a>").getBytes(StandardCharsets.UTF_8));
        } else if (path == null) {
            // relative links of the app resolve against the trailing slash
            response.sendRedirect(request.getRequestURI() + "/");
        } else if (path.equals("/_/messages.js") && messageBundleProvider != null) {
            write(response, "messages.js", messageBundleProvider.getBundle(localeResolver.getLocale(request)).getBytes(StandardCharsets.UTF_8));
        } else {
            String file = path.equals("/") ? "index.html" : path.substring(1);
            byte[] content = file.contains("..") ? null : read(resourcePath + file);
            if (content == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                write(response, file, content);
            }
        }
    }

    /**
     * An ASCII URL (put into the page as it is).
     */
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
        File file = new File(System.getProperty("spark.dev.dir", ""), path);
        try (InputStream in = !isDevMode() ? getClass().getClassLoader().getResourceAsStream(path) : file.isFile() ? new FileInputStream(file) : null) {
            return in != null ? in.readAllBytes() : null;
        }
    }

    private static void write(HttpServletResponse response, String fileName, byte[] content) throws IOException {
        String type = URLConnection.guessContentTypeFromName(fileName);
        response.setContentType(type == null ? "application/octet-stream" : type.startsWith("image/") ? type : type + ";charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }
}
