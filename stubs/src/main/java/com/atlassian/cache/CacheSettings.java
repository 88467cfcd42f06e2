// Stand-in for the Confluence API: the settings a Cache honours; null means "not set".
package com.atlassian.cache;

public record CacheSettings(Integer maxEntries, Long expireAfterWriteMillis) {
}
