// Stand-in for the Confluence host API (request cache): a per-thread map; a thread without one gets a fresh map.
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

public class RequestCacheThreadLocal {

    private static final ThreadLocal<Map> requestCache = ThreadLocal.withInitial(HashMap::new);

    public static Map getRequestCache() {
        return requestCache.get();
    }

    /**
     * Null resets the thread to a fresh map on the next read.
     */
    public static void setRequestCache(Map cache) {
        if (cache == null) {
            requestCache.remove();
        } else {
            requestCache.set(cache);
        }
    }
}
