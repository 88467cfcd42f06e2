// Stand-in for the Confluence API: in-memory cache honouring the loader, maxEntries (oldest out) and expireAfterWrite.
package com.atlassian.cache;

import java.util.LinkedHashMap;

/**
 * Keeps entries in one synchronized map per Cache object and drops an expired entry only when it
 * is read, so until then it still counts towards maxEntries.
 */
public class Cache<K, V> {

    private final CacheLoader<K, V> loader;
    private final CacheSettings settings;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>();

    Cache(CacheLoader<K, V> loader, CacheSettings settings) {
        this.loader = loader;
        this.settings = settings != null ? settings : new CacheSettings(null, null);
    }

    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        Long expiry = settings.expireAfterWriteMillis();
        if (entry != null && (expiry == null || System.currentTimeMillis() - entry.written() < expiry)) {
            return entry.value();
        }
        entries.remove(key);
        V value = loader != null ? loader.load(key) : null;
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        if (value == null) {
            throw new IllegalArgumentException("A cache holds no null values (key " + key + ").");
        }
        entries.remove(key);
        entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        if (settings.maxEntries() != null && entries.size() > settings.maxEntries()) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized void removeAll() {
        entries.clear();
    }

    private record Entry<V>(V value, long written) {
    }
}
