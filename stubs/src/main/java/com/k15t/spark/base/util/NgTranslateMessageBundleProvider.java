// Stand-in for the maker's app servlet library: a properties bundle on the class path as one JSON object.
package com.k15t.spark.base.util;

import com.google.gson.Gson;
import com.k15t.spark.base.MessageBundleProvider;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class NgTranslateMessageBundleProvider implements MessageBundleProvider {

    private final String baseName;

    /**
     * @param bundlePath class path of the bundle, with or without leading "/" and ".properties"
     */
    public NgTranslateMessageBundleProvider(String bundlePath) {
        this.baseName = StringUtils.removeEnd(StringUtils.removeStart(bundlePath, "/"), ".properties").replace('/', '.');
    }

    /**
     * The base file overridden by the locale's language and country files, if there are such.
     */
    @Override
    public String getBundle(Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(baseName, Objects.requireNonNullElse(locale, Locale.ROOT),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        Map<String, String> messages = new TreeMap<>();
        bundle.keySet().forEach(key -> messages.put(key, bundle.getString(key)));
        return new Gson().toJson(messages);
    }
}
