/*
 * Splits a URL query string into names, each with all of its decoded values.
 */
package com.nordara.utilities.requests;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterParser {

    /**
     * "a=1&b=2&a=3" gives {a=[1, 3], b=[2]}, names and values URL-decoded; a name without "=" gets
     * a null value.
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        // Empty pairs still produce entries: "a=1&&b" gives {a=[1], ""=[null], b=[null]}. An empty
        // query gives {""=[null]}.
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            // URLDecoder also turns "+" into a space.
            String name = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), "UTF-8");
            String value = split < 0 ? null : URLDecoder.decode(pair.substring(split + 1), "UTF-8");
            // LinkedHashMap keeps names in first-seen order, and repeats append to the same list.
            parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return parameters;
    }
}
