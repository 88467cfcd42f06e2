// Stand-in for the Confluence API: cache settings; with one node here, remote and replication change nothing.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Keeps only maxEntries and expiry; Atlassian's builder also records the remote and replication
 * flags.
 */
public class CacheSettingsBuilder {

    private Integer maxEntries;
    private Long expireAfterWriteMillis;

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(maxEntries, expireAfterWriteMillis);
    }
}
