/*
 * Wraps a HashMap of string parameters. addParameter overwrites and getParameter looks up, with no
 * defaults and no type conversion.
 */
package com.nordara.storm.configs;

import java.util.HashMap;

/**
 * Name/value pairs from AdditionalParameters. A repeated name keeps the last value.
 */
public class ParameterSettings {
    private final HashMap<String, String> parameters = new HashMap<>();

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Returns null when the parameter was not given.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
