// Stand-in for the Confluence API: a per-thread request cache map; a thread without one (or set to null) gets a fresh map.
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

public class RequestCacheThreadLocal {

    private static final ThreadLocal<Map> requestCache = ThreadLocal.withInitial(HashMap::new);

    public static Map getRequestCache() {
        return requestCache.get();
    }

    public static void setRequestCache(Map cache) {
        if (cache == null) {
            requestCache.remove();
        } else {
            requestCache.set(cache);
        }
    }
}
