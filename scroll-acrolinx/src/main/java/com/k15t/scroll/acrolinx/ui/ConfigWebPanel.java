/*
 * Renders a block of HTML meta tags that pass the plugin's name and version, configuration and
 * license status, admin URLs, the server proxy URL and the client locale to page scripts. getHtml
 * collects these values from the configuration manager, license manager, application properties,
 * i18n resolver, product info provider and permission helper, then joins them into one string, and
 * writeHtml writes that string out. When the render context holds a non-blank "spacekey", three
 * more tags are added: whether the space is enabled, the language-to-guidance-profile map as JSON,
 * and the space's default profile id. The license message, the profile JSON and the profile id are
 * HTML-escaped before they go into attributes.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.plugin.web.api.model.WebPanel;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;

import java.io.IOException;
import java.io.Writer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigWebPanel implements WebPanel {

    /**
     * Relative path with a fragment that selects the configuration view of the global config app;
     * it is appended to the relative base URL below.
     */
    private static final String CONFIG_URL = "/plugins/servlet/acrolinx-globalconfig/#/config";
    private static final String GUIDANCE_PROFILE_URL = "/plugins/servlet/acrolinx-globalconfig/#/guidance-profiles";
    private static final Gson gson = new Gson();
    /**
     * The pattern gives a zero-padded year-month-day string, which is used only for the license
     * expiration warning; DateTimeFormatter is immutable, so one instance can serve concurrent
     * renders.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * These collaborators are filled by Spring field injection, so they stay null if the panel is
     * created outside the container.
     */
    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private AlxLicenseManager alxLicenseManager;
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private I18nResolver i18nResolver;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;

    @Override
    public String getHtml(Map<String, Object> context) {
        // retrieve plugin name and version
        String pluginName = scrollProductInfoProvider.getPluginName();
        String pluginVersionForAcrolinx = scrollProductInfoProvider.getVersionForAcrolinx();

        IntegrationConfig integrationConfig = configurationManager.getConfig();
        boolean isConfigured = integrationConfig.isValid();
        String configUrl =
            applicationProperties.getBaseUrl(UrlMode.RELATIVE) + CONFIG_URL;

        boolean isInGroup = acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups();

        // Defaults describe a valid license with no message; the try block below either keeps
        // them, switches to a warning when expiry is near, or switches to an error when validation
        // throws.
        boolean isLicensed = true;
        String licenseMessageType = "valid";
        String licenseMessage = "";
        try {
            alxLicenseManager.validateLicense();
            if (alxLicenseManager.isNearExpirationDate()) {
                // If the manager reports near expiry but has no date, the IllegalStateException is
                // not a LicenseException, so it escapes the catch and aborts the whole render.
                LocalDate date = alxLicenseManager.getExpirationDate()
                                            .orElseThrow(IllegalStateException::new);
                // Only date fields are formatted, so the start-of-day time and the UTC offset have
                // no effect on the output text.
                String formatted = date.atStartOfDay().atOffset(ZoneOffset.UTC).format(formatter);
                licenseMessage = i18nResolver.getText("scroll.acrolinx.ui.warning.license.near.expiration",
                                                      formatted);
                licenseMessageType = "warning";
            }
        } catch (LicenseException e) {
            licenseMessage = e.getMessage();
            licenseMessageType = "error";
            isLicensed = false;
        }
        // Escaping here covers both the translated warning and the exception message, because
        // every branch above assigns licenseMessage before this line.
        licenseMessage = StringEscapeUtils.escapeHtml4(licenseMessage);

        String serverUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE)
                                       + "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";

        // A null, empty or whitespace-only id counts as no default profile.
        boolean isDefaultGuidanceProfileDefined = StringUtils.isNotBlank(configurationManager.getDefaultGuidanceProfileId());

        String guidanceProfileUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE)
            + GUIDANCE_PROFILE_URL;

        String clientLocale = i18nResolver.getText("scroll.acrolinx.ui.editor.clientLocale");

        //@formatter:off
        var result = "<meta name=\"ajs-k15t-acrolinx-name\" content=\"" + pluginName + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-version\" content=\"" + pluginVersionForAcrolinx + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-configured\" content=\"" + isConfigured + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-config-url\" content=\"" + configUrl + "\">\n"
                + "<meta name=\"ajs-k15t-is-user-in-acrolinx-group\" content=\"" + isInGroup + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-licensed\" content=\"" + isLicensed + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-license-message-type\" content=\"" + licenseMessageType + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-license-message\" content=\"" + licenseMessage + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-server-url\" content=\"" + serverUrl + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-default-guidance-profile-defined\" content=\""
                + isDefaultGuidanceProfileDefined + "\">\n"
                +"<meta name=\"ajs-k15t-acrolinx-guidance-profile-url\" content=\""
                + guidanceProfileUrl + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-client-locale\" content=\"" + clientLocale + "\">\n";
        //@formatter:on

        String spaceKey = (String) context.get("spacekey");
        // The context value is cast to String, so a non-string value would throw; a missing or
        // blank key skips all space-specific tags.
        if (StringUtils.isNotBlank(spaceKey)) {
            SpaceConfig spaceConfig = configurationManager.loadSpaceConfiguration(spaceKey);
            boolean enabledInSpace = spaceConfig.isEnabledInSpace();
            result = result
                + "<meta name=\"ajs-k15t-acrolinx-is-enabled-in-space\" content=\""
                + enabledInSpace + "\">\n";

            // Global language defaults go in first and the space's own ids then overwrite matching
            // keys, e.g. global {en: A, de: B} with space {de: C} gives {en: A, de: C}.
            Map<String, String> languagesMappedToProfileIds = new HashMap<>();
            languagesMappedToProfileIds.putAll(configurationManager.getLanguageDefaultGuidanceProfiles());
            languagesMappedToProfileIds.putAll(spaceConfig.getGuidanceProfileIds());
            // The JSON's double quotes would end the content attribute early, so the escaping
            // below turns them into entities.
            String json = gson.toJson(languagesMappedToProfileIds);
            result = result
                     + "<meta name=\"ajs-k15t-acrolinx-guidance-profiles\" content=\""
                     + StringEscapeUtils.escapeHtml4(json) + "\">\n";

            // The space's profile for the default language wins; when it is blank, the global
            // default profile id is used instead.
            String guidanceProfileId =
                StringUtils.defaultIfBlank(spaceConfig.getGuidanceProfileId(ConfigurationManager.DEFAULT_LANGUAGE),
                                           configurationManager.getDefaultGuidanceProfileId());

            //@formatter:off
            result = result
                    + "<meta name=\"ajs-k15t-acrolinx-default-guidance-profile-id\" content=\""
                    + StringEscapeUtils.escapeHtml4(guidanceProfileId) + "\">\n";
            //@formatter:on
        }

        return result;
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
        // Delegates to getHtml, so both entry points emit the same markup.
        writer.write(this.getHtml(context));
    }
}
