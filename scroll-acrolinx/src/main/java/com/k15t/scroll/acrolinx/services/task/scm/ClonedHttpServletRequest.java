/*
 * Builds a JDK dynamic proxy for HttpServletRequest that answers from maps filled once, at
 * construction. The fixed getters are copied by reflection, and parameters, headers and attributes
 * are copied into their own maps. The wrapper then delegates every call to that proxy. Only
 * attributes change afterwards, through setAttribute and removeAttribute.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A detached copy of a request that stays usable after the original request has completed, e.g. on
 * a worker thread. It copies the request line, parameters, headers and attributes; attributes stay
 * writable. A null request gives an empty copy.
 */
public class ClonedHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * Each name must be a public no-argument request method, or getMethod throws and the copy
     * fails. The results are stored under the method name and answered by the default branch.
     */
    private static final List<String> COPIED_GETTERS = List.of("getMethod", "getRequestURI", "getContextPath",
            "getServletPath", "getPathInfo", "getQueryString", "getRemoteUser", "getScheme", "getServerName", "getServerPort",
            "getLocale", "getCharacterEncoding", "getContentType", "getRemoteAddr", "getProtocol", "isSecure");

    public ClonedHttpServletRequest(HttpServletRequest request) {
        // The wrapper needs a non-null request, so even a null original yields an empty proxy.
        super(detachedCopy(request));
    }

    private static HttpServletRequest detachedCopy(HttpServletRequest request) {
        Map<String, Object> values = new HashMap<>();
        // A concurrent map, because attributes stay writable and may be used from several threads;
        // it cannot hold null values, which is why setAttribute with null removes.
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        Map<String, String[]> parameters = new HashMap<>();
        Map<String, List<String>> headers = new HashMap<>();
        if (request != null) {
            for (String getter : COPIED_GETTERS) {
                try {
                    values.put(getter, HttpServletRequest.class.getMethod(getter).invoke(request));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            values.put("getRequestURL", request.getRequestURL() != null ? request.getRequestURL().toString() : null);
            Collections.list(request.getAttributeNames()).forEach(name -> attributes.put(name, request.getAttribute(name)));
            parameters.putAll(request.getParameterMap());
            // Keeps every value of a header in order. Lookups use the names exactly as the
            // original listed them, so they are case-sensitive.
            Collections.list(request.getHeaderNames()).forEach(name -> headers.put(name, Collections.list(request.getHeaders(name))));
        }
        return (HttpServletRequest) Proxy.newProxyInstance(ClonedHttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    // The first argument when it is a String, otherwise null, e.g. for methods
                    // without arguments.
                    String arg = args != null && args.length > 0 && args[0] instanceof String s ? s : null;
                    switch (method.getName()) {
                        case "getRequestURL":
                            return values.get("getRequestURL") != null ? new StringBuffer((String) values.get("getRequestURL")) : null;
                        case "getAttribute":
                            return attributes.get(arg);
                        case "setAttribute":
                            if (args[1] == null) {
                                attributes.remove(arg);
                            } else {
                                attributes.put(arg, args[1]);
                            }
                            return null;
                        case "removeAttribute":
                            return attributes.remove(arg);
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        case "getParameter":
                            // The first of the values, or null for an unknown name.
                            return parameters.containsKey(arg) ? parameters.get(arg)[0] : null;
                        case "getParameterValues":
                            return parameters.get(arg);
                        case "getParameterMap":
                            return Collections.unmodifiableMap(parameters);
                        case "getParameterNames":
                            return Collections.enumeration(parameters.keySet());
                        case "getHeader":
                            return headers.getOrDefault(arg, List.of()).stream().findFirst().orElse(null);
                        case "getHeaders":
                            return Collections.enumeration(headers.getOrDefault(arg, List.of()));
                        case "getHeaderNames":
                            return Collections.enumeration(headers.keySet());
                        case "toString":
                            // Lists the copied getter values.
                            return "ClonedHttpServletRequest" + values;
                        case "hashCode":
                            // Identity semantics are needed here; the default branch would give
                            // hashCode 0 and make equals false even for the proxy itself.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Getters that were copied as null are still found here and return
                            // null.
                            if (values.containsKey(method.getName())) {
                                return values.get(method.getName());
                            }
                            // what is not copied is not there, as after the original request ended
                            Class<?> type = method.getReturnType();
                            // Primitive return types get 0, 0L or false, because a null returned
                            // for a primitive from a proxy handler throws NullPointerException;
                            // e.g. getContentLength gives 0, and getSession or getInputStream give
                            // null.
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
    }
}
