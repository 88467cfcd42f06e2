// Stand-in for the Confluence host API (SAL i18n): texts from properties files on the class path, formatted with MessageFormat; an unknown key gives the key.
package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nResolver {

    private static final String DEFAULT_RESOURCE = "com/k15t/scroll/acrolinx/i18n.properties";

    private final Properties texts = new Properties();

    public I18nResolver() {
        this(DEFAULT_RESOURCE);
    }

    /**
     * Later resources override earlier ones; missing resources are skipped. Files are read as UTF-8.
     */
    public I18nResolver(String... resourceNames) {
        for (String resourceName : resourceNames) {
            try (InputStream in = I18nResolver.class.getClassLoader().getResourceAsStream(resourceName.replaceFirst("^/", ""))) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + resourceName, e);
            }
        }
    }

    public String getText(String key, Serializable... arguments) {
        String pattern = texts.getProperty(key);
        if (pattern == null) {
            return key;
        }
        try {
            return MessageFormat.format(pattern, (Object[]) arguments);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
