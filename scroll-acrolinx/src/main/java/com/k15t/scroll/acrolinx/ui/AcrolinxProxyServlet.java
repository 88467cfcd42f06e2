package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.services.client.impl.DefaultAcrolinxClientFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Forwards requests below .../proxy to the Acrolinx server as the signed-in user, with that user's
 * access token, so reports and the editor's sidebar reach the server through Confluence. Only
 * members of an Acrolinx users group may use it.
 */
public class AcrolinxProxyServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(AcrolinxProxyServlet.class);

    static final String PROXY_PATH = "/com.k15t.confluence.acrolinx/proxy";

    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;

    @Autowired
    private DefaultAcrolinxClientFactory acrolinxClientFactory;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The raw (still encoded) path after the servlet's own path.
        String path = StringUtils.substringAfter(request.getRequestURI(), PROXY_PATH);
        path = (path.startsWith("/") ? path : "/" + path)
                + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        byte[] body = request.getInputStream().readAllBytes();

        HttpResponse<byte[]> answer;
        try {
            answer = acrolinxClientFactory.createClient()
                    .sendAuthenticated(request.getMethod(), path, body, request.getContentType());
        } catch (RuntimeException e) {
            logger.warn("Forwarding {} {} to the Acrolinx server failed.", request.getMethod(), path, e);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, e.getMessage());
            return;
        }
        response.setStatus(answer.statusCode());
        answer.headers().firstValue("Content-Type").ifPresent(response::setContentType);
        response.setContentLength(answer.body().length);
        response.getOutputStream().write(answer.body());
    }
}
