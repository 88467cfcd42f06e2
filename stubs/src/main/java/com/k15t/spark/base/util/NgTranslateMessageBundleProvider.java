// Stand-in for the single-page-app servlet library (message bundles): a properties bundle on the class path as one JSON object, locale variants overriding the base file.
package com.k15t.spark.base.util;

import com.google.gson.Gson;
import com.k15t.spark.base.MessageBundleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class NgTranslateMessageBundleProvider implements MessageBundleProvider {

    private static final Gson gson = new Gson();

    private final String basePath;

    /**
     * @param bundlePath class path of the bundle, with or without leading "/" and ".properties",
     *                   e.g. "com/k15t/scroll/acrolinx/i18n"
     */
    public NgTranslateMessageBundleProvider(String bundlePath) {
        this.basePath = StringUtils.removeEnd(StringUtils.removeStart(bundlePath, "/"), ".properties");
    }

    /**
     * Reads base, base_language and base_language_COUNTRY (UTF-8), later ones overriding; missing files are skipped.
     */
    @Override
    public String getBundle(Locale locale) {
        Properties messages = new Properties();
        load(messages, basePath);
        if (locale != null && !locale.getLanguage().isEmpty()) {
            load(messages, basePath + "_" + locale.getLanguage());
            if (!locale.getCountry().isEmpty()) {
                load(messages, basePath + "_" + locale.getLanguage() + "_" + locale.getCountry());
            }
        }
        Map<String, String> sorted = new TreeMap<>();
        messages.stringPropertyNames().forEach(key -> sorted.put(key, messages.getProperty(key)));
        return gson.toJson(sorted);
    }

    private static void load(Properties messages, String path) {
        try (InputStream in = NgTranslateMessageBundleProvider.class.getClassLoader().getResourceAsStream(path + ".properties")) {
            if (in != null) {
                messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }
}
