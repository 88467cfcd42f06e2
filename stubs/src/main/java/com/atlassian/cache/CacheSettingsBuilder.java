// Stand-in for the Confluence host API (caches): records cache settings; there is one node here, so the replication settings are only kept.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Boolean remote;
    private Integer maxEntries;
    private Long expireAfterWriteMillis;
    private Boolean replicateAsynchronously;
    private Boolean replicateViaInvalidation;

    public CacheSettingsBuilder remote() {
        this.remote = true;
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive: " + maxEntries);
        }
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        this.replicateAsynchronously = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        this.replicateViaInvalidation = true;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(remote, maxEntries, expireAfterWriteMillis, replicateAsynchronously, replicateViaInvalidation);
    }
}
