// Stand-in for the Confluence API: computes the value for a key missing from a Cache.
package com.atlassian.cache;

@FunctionalInterface
public interface CacheLoader<K, V> {

    V load(K key);
}
