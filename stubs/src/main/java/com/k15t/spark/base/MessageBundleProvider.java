// Stand-in for the single-page-app servlet library (message bundles): gives the text served to the app as its translations.
package com.k15t.spark.base;

import java.util.Locale;

public interface MessageBundleProvider {

    String getBundle(Locale locale);
}
