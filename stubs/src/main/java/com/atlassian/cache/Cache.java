// Stand-in for the Confluence host API (caches): in-memory cache honouring the loader, maxEntries (oldest entry out) and expireAfterWrite.
package com.atlassian.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class Cache<K, V> {

    private final String name;
    private final CacheLoader<K, V> loader;
    private final Integer maxEntries;
    private final Long expireAfterWriteMillis;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>();

    public Cache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        this.name = name;
        this.loader = loader;
        this.maxEntries = settings != null ? settings.getMaxEntries() : null;
        this.expireAfterWriteMillis = settings != null ? settings.getExpireAfterWrite(TimeUnit.MILLISECONDS) : null;
    }

    public String getName() {
        return name;
    }

    /**
     * Without an entry the loader computes the value; without a loader the result is null.
     */
    public synchronized V get(K key) {
        return loader != null ? get(key, () -> loader.load(key)) : getPresent(key);
    }

    public synchronized V get(K key, Supplier<? extends V> supplier) {
        V value = getPresent(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        if (value == null) {
            throw new IllegalArgumentException("A cache holds no null values (key " + key + ").");
        }
        entries.remove(key);
        entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        if (maxEntries != null) {
            Iterator<K> oldest = entries.keySet().iterator();
            while (entries.size() > maxEntries) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized void removeAll() {
        entries.clear();
    }

    private V getPresent(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (expireAfterWriteMillis != null && System.currentTimeMillis() - entry.written >= expireAfterWriteMillis) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    private record Entry<V>(V value, long written) {
    }
}
