// Stand-in for the maker's app servlet library: the text served to an app as its translations.
package com.k15t.spark.base;

import java.util.Locale;

public interface MessageBundleProvider {

    String getBundle(Locale locale);
}
