/*
 * Parses the plugin descriptor once, in the constructor, and serves the values through getters. A
 * missing or malformed descriptor, or an unparsable build date, makes construction throw, so the
 * component is not created.
 */
package com.k15t.scroll.acrolinx.services.info;

import com.atlassian.security.xml.SecureXmlParserFactory;

import java.io.InputStream;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the plugin's key, name, version and build date from its descriptor, atlassian-plugin.xml.
 */
@Component
public class ScrollProductInfoProvider {

    private final String pluginKey;
    private final String pluginName;
    private final String version;
    private final LocalDate buildDate;

    public ScrollProductInfoProvider() throws Exception {
        try (InputStream in = ScrollProductInfoProvider.class.getResourceAsStream("/atlassian-plugin.xml")) {
            Element plugin = SecureXmlParserFactory.newDocumentBuilder().parse(in).getDocumentElement();
            // Only the first plugin-info element is used; the version is the trimmed text of its
            // first version element.
            Element info = (Element) plugin.getElementsByTagName("plugin-info").item(0);
            this.pluginKey = plugin.getAttribute("key");
            this.pluginName = plugin.getAttribute("name");
            this.version = info.getElementsByTagName("version").item(0).getTextContent().trim();
            LocalDate date = null;
            NodeList params = info.getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                // If several build-date params exist, the last one wins; with none, the date stays
                // null. The text must be a yyyy-MM-dd date, or LocalDate.parse throws.
                if ("build-date".equals(param.getAttribute("name"))) {
                    date = LocalDate.parse(param.getTextContent().trim());
                }
            }
            this.buildDate = date;
        }
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * The version as the Acrolinx server expects it from a client: numbers only, e.g. "1.0.0" for
     * "1.0.0-SNAPSHOT".
     */
    public String getVersionForAcrolinx() {
        // The version is cut at its first hyphen, so "2.3.1-rc-1" becomes "2.3.1", and a version
        // without a hyphen is returned whole.
        return StringUtils.substringBefore(version, "-");
    }

    public LocalDate getBuildDate() {
        return buildDate;
    }
}
