/*
 * Gives the shared per-user token cache, looked up by this class's name with no loader, so a user
 * without an entry reads as null. Entries expire an hour after they are written, and cluster nodes
 * stay consistent by invalidation rather than by copying values.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the Acrolinx access token of each Confluence user (username to token).
 */
@Component
public class AcrolinxAccessTokenCacheManager {

    private static final String CACHE_NAME = AcrolinxAccessTokenCacheManager.class.getName();

    @Autowired
    private CacheManager cacheManager;

    public Cache<String, String> getAccessTokenCache() {
        return cacheManager.getCache(CACHE_NAME, null, new CacheSettingsBuilder()
                .remote()
                .expireAfterWrite(1, TimeUnit.HOURS)
                .replicateViaInvalidation()
                .build());
    }
}
