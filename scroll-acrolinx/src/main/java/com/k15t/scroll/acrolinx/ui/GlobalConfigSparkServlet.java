/*
 * Servlet that serves the global configuration single-page app on the ConfluenceAppServlet base.
 * It overrides the base class hooks: the license management URL and whether a license exists come
 * from AlxLicenseManager, UI messages come from an ng-translate bundle named in the servlet's init
 * parameters, and dev mode depends on a system property. Everything else is passed unchanged to
 * the superclass constructor.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.spark.base.MessageBundleProvider;
import com.k15t.spark.base.util.NgTranslateMessageBundleProvider;
import com.k15t.spark.confluence.ConfluenceAppServlet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class GlobalConfigSparkServlet extends ConfluenceAppServlet {

    protected static final String SCROLL_TRANSLATIONS_PLUGIN_KEY = "com.k15t.scroll.scroll-translations";

    @Autowired
    private AlxLicenseManager alxLicenseManager;
    @Autowired
    private PluginAccessor pluginAccessor;

    public GlobalConfigSparkServlet(LoginUriProvider loginUriProvider, UserManager userManager, TemplateRenderer templateRenderer, LocaleResolver localeResolver, ApplicationProperties applicationProperties, ApplicationContext applicationContext) {
        super(loginUriProvider, userManager, templateRenderer, localeResolver, applicationProperties, applicationContext);
    }

    @Override
    protected String getLicenseManagementUrl() {
        // toASCIIString returns the management URI with any non-ASCII characters percent-encoded.
        return alxLicenseManager.getLicenseManagementUrl()
                .toASCIIString();
    }

    @Override
    protected boolean hasLicense() {
        // Reports only whether a license is installed, so an installed license that would fail
        // validation still counts here.
        return alxLicenseManager.isLicenseInstalled();
    }

    @Override
    protected MessageBundleProvider initMessageBundleProvider() {
        // The bundle path is read from the servlet's init parameters; without it the method
        // returns null, and otherwise the ng-translate provider is wrapped in
        // JsVariableMessageBundleProvider.
        String bundlePath = getServletConfig().getInitParameter("ng-translate-message-bundle");
        return bundlePath != null ?
                new JsVariableMessageBundleProvider(new NgTranslateMessageBundleProvider(bundlePath)) : null;
    }

    @Override
    protected boolean isDevMode() {
        // Dev mode is on only when the JVM runs with a non-blank spark.dev.dir property, e.g. a
        // directory passed with -D at startup.
        return StringUtils.isNotBlank(System.getProperty("spark.dev.dir"));
    }
}
