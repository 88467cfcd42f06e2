// Stand-in for the Confluence host API (caches): the recorded settings of a cache; null means "not set".
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettings {

    private final Boolean remote;
    private final Integer maxEntries;
    private final Long expireAfterWriteMillis;
    private final Boolean replicateAsynchronously;
    private final Boolean replicateViaInvalidation;

    CacheSettings(Boolean remote, Integer maxEntries, Long expireAfterWriteMillis, Boolean replicateAsynchronously, Boolean replicateViaInvalidation) {
        this.remote = remote;
        this.maxEntries = maxEntries;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.replicateAsynchronously = replicateAsynchronously;
        this.replicateViaInvalidation = replicateViaInvalidation;
    }

    public Boolean getRemote() {
        return remote;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public Long getExpireAfterWrite(TimeUnit unit) {
        return expireAfterWriteMillis != null ? unit.convert(expireAfterWriteMillis, TimeUnit.MILLISECONDS) : null;
    }

    public Boolean getReplicateAsynchronously() {
        return replicateAsynchronously;
    }

    public Boolean getReplicateViaInvalidation() {
        return replicateViaInvalidation;
    }
}
