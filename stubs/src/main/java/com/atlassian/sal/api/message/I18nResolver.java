// Stand-in for the Confluence API: texts from properties files on the class path, formatted with MessageFormat; unknown keys give the key.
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

    private final Properties texts = new Properties();

    public I18nResolver() {
        this("com/k15t/scroll/acrolinx/i18n.properties");
    }

    public I18nResolver(String... resourceNames) {
        for (String resourceName : resourceNames) {
            try (InputStream in = I18nResolver.class.getClassLoader().getResourceAsStream(resourceName.replaceFirst("^/", ""))) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getText(String key, Serializable... arguments) {
        String pattern = texts.getProperty(key);
        try {
            return pattern != null ? MessageFormat.format(pattern, (Object[]) arguments) : key;
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
