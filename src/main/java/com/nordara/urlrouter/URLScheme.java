/*
 * Holds a route pattern split into path segments, together with the callback to run for it.
 * SmartRouter.addRoute reads both to build its tree.
 */
package com.nordara.urlrouter;

import com.nordara.urlrouter.element.RouteCallback;

public final class URLScheme {
    private RouteCallback routeCallback;
    private String[] segments;
    private String originalScheme;

    public URLScheme(String scheme, RouteCallback routeCallback) throws Exception {

        originalScheme = scheme;
        this.routeCallback = routeCallback;

        // An empty scheme, or one not starting with "/", is rejected with an Exception.
        if(scheme.length() <= 0 || scheme.indexOf("/") != 0) throw new Exception("Incorrect scheme structure");
            scheme = scheme.substring(1);

            // "/" alone gives null segments, which addRoute ignores. split drops trailing empty
            // strings, so "/a/b/" gives ["a","b"], while "/a//b" keeps an empty middle segment.
            if(scheme.length() > 0) {
                segments = scheme.split("/");
            }
            else segments = null;
    }

    public URLScheme(String scheme, Class<?> classReference, String methodName) throws Exception {
        this(scheme, new RouteCallback(classReference, methodName));
    }

    public RouteCallback getRouteCallback() {
        return routeCallback;
    }

    public String[] getSegments() {
        return segments;
    }
}
