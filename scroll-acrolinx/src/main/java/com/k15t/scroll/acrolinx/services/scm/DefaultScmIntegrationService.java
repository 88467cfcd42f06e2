/*
 * Reads two kinds of data that another plugin stores: configuration kept per space in plugin
 * settings, and titles kept as page content properties. Both space lookups take the same path:
 * getXmlDocumentFromBandana fetches the space's settings entry and parses it as XML, and the
 * caller walks the root's direct children for one named element. Any missing entry or error falls
 * back to false or an empty list. The title lookups fall back step by step, from the translated
 * title to the scroll title to the page's own title.
 */
package com.k15t.scroll.acrolinx.services.scm;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.security.xml.SecureXmlParserFactory;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class DefaultScmIntegrationService implements ScmIntegrationService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultScmIntegrationService.class);

    private static final String PROP_SCROLLPAGETITLE = "com.k15t.scroll.versions.scroll-page-title";

    /**
     * Prefix for per-language title properties. The language key is appended directly after the
     * trailing dot, so German would use the prefix plus "de".
     */
    private static final String PROP_TRANSLATED_TITLE = "com.k15t.scroll.versions.translations.title.";

    private static final String CONFIG_BANDANA_KEY = "com.k15t.scroll.versions.services.space.config";

    private static final String TRSL_BANDANA_KEY = "com.k15t.scroll.versions.services.translations.impl.DefaultScrollTranslationManager";

    static final String SCROLL_PLATFORM_PLUGIN_KEY = "com.k15t.scroll.scroll-platform";

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private PluginAccessor pluginAccessor;
    @Autowired
    private PluginSettingsFactory pluginSettingsFactory;

    @Override
    public boolean isScrollTranslationsEnabled(String spaceKey) {
        // Translation support is reported only while the platform plugin is enabled;
        // getLanguageKeys does not make this check.
        if (!pluginAccessor.isPluginEnabled(SCROLL_PLATFORM_PLUGIN_KEY)) {
            return false;
        }

        // <com.k15t.scroll.versions.model.config.SpaceConfig>
        //     <isTranslationsEnabled>false</isTranslationsEnabled>
        //     <isCommentsEnabled>true</isCommentsEnabled>
        // </com.k15t.scroll.versions.model.config.SpaceConfig>
        Document document = this.getXmlDocumentFromBandana(spaceKey, CONFIG_BANDANA_KEY);

        if (document == null) {
            return false;
        }

        try {
            // Only the document's first child node is inspected. A different root name, a missing
            // isTranslationsEnabled element, or any exception yields false.
            if ("com.k15t.scroll.versions.model.config.SpaceConfig".equals(document.getFirstChild().getNodeName())) {
                NodeList childNodes = document.getFirstChild().getChildNodes();
                for (int i = 0; i < childNodes.getLength(); ++i) {
                    Node item = childNodes.item(i);
                    if ("isTranslationsEnabled".equals(item.getNodeName())) {
                        // parseBoolean returns true only for "true", ignoring case, so "yes" or "
                        // true" with surrounding whitespace reads as false.
                        return Boolean.parseBoolean(item.getTextContent());
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Could not parse SCM space config XML.", e);
            return false;
        }
    }

    @Override
    public List<String> getLanguageKeys(String spaceKey) {
        // <com.k15t.scroll.versions.model.translation.DefaultLanguageConfig>
        //     <languageCodes>
        //         <string>en</string>
        //     </languageCodes>
        // </com.k15t.scroll.versions.model.translation.DefaultLanguageConfig>
        Document document = this.getXmlDocumentFromBandana(spaceKey, TRSL_BANDANA_KEY);

        if (document == null) {
            return Collections.emptyList();
        }

        try {
            if ("com.k15t.scroll.versions.model.translation.DefaultLanguageConfig".equals(document.getFirstChild().getNodeName())) {
                NodeList childNodes = document.getFirstChild().getChildNodes();
                for (int i = 0; i < childNodes.getLength(); ++i) {
                    Node item = childNodes.item(i);
                    // Only the first languageCodes element is read. Its string children are
                    // trimmed and blank ones are dropped, so "<string> en </string><string>
                    // </string><string>de</string>" yields [en, de].
                    if ("languageCodes".equals(item.getNodeName())) {
                        List<String> result = new ArrayList<>();
                        NodeList codeItems = item.getChildNodes();
                        for (int j = 0; j < codeItems.getLength(); ++j) {
                            Node codeItem = codeItems.item(j);
                            if ("string".equals(codeItem.getNodeName())) {
                                String languageCode = StringUtils.trimToNull(codeItem.getTextContent());
                                if (languageCode != null) {
                                    result.add(languageCode);
                                }
                            }
                        }
                        // This path returns a new ArrayList, while every fallback path returns the
                        // immutable empty list.
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not parse language configuration XML.", e);
        }

        return Collections.emptyList();
    }

    private Document getXmlDocumentFromBandana(String spaceKey, String bandanaKey) {
        // Returns null when the entry is missing, is not a String, is blank after trimming, or
        // fails to parse. A null from the parsing lambda empties the Optional, so orElse(null)
        // covers all four cases.
        return Optional.ofNullable(this.getSpacePluginSettings(spaceKey).get(bandanaKey))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(StringUtils::trimToNull)
                .map(xml -> {
                    try {
                        // The XML is parsed from UTF-8 bytes through the secure parser factory. A
                        // parse failure is logged together with the key and the space, and is not
                        // rethrown.
                        DocumentBuilder documentBuilder = SecureXmlParserFactory.newDocumentBuilder();
                        return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        logger.error("Could not parse XML from entry with key {} in space {}.", bandanaKey, spaceKey, e);
                        return null;
                    }
                })
                .orElse(null);
    }

    private PluginSettings getSpacePluginSettings(String spaceKey) {
        // Settings are scoped by passing the space key as the settings key.
        return this.pluginSettingsFactory.createSettingsForKey(spaceKey);
    }

    @Override
    public String getScrollPageTitle(AbstractPage page) {
        // A blank scroll title trims to null, so it falls back to the page's own title.
        return Optional.ofNullable(this.contentPropertyManager.getStringProperty(page, PROP_SCROLLPAGETITLE))
                       .map(StringUtils::trimToNull)
                       .orElse(page.getTitle());
    }

    @Override
    public String getScrollPageTitle(AbstractPage page, @Nullable String languageKey) {
        if (languageKey != null) {
            // The translated title is looked up under the prefix plus the language key. If it is
            // absent or blank, the result is the same as the one-argument overload, which in turn
            // falls back to the page title.
            return Optional.ofNullable(this.contentPropertyManager.getStringProperty(page, PROP_TRANSLATED_TITLE + languageKey))
                           .map(StringUtils::trimToNull)
                           .orElse(this.getScrollPageTitle(page));
        } else {
            return this.getScrollPageTitle(page);
        }
    }
}
