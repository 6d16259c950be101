/*
 * Finds name=value launch arguments by prefix and returns text, a string default or an int.
 */
package com.nordara.storm.utilities;

/**
 * Reads launch parameters given as name=value. It runs before log4j is set up, so it never logs.
 */
public class ParameterParser {

	/**
	 * The text after "name=" of the first matching argument, or null when none matches.
	 */
	public static String getParameterValue(String[] args, String name) {
		for (String arg : args) {
			// Including "=" in the prefix keeps "port" from matching "portal=1". An argument of
			// "port=" gives the empty string.
			if (arg.startsWith(name + "=")) {
				return arg.substring(name.length() + 1);
			}
		}
		return null;
	}

	public static String getParameterValue(String[] args, String name, String defaultValue) {
		String value = getParameterValue(args, name);
		return value == null ? defaultValue : value;
	}

	/**
	 * A missing or non-numeric value gives defaultValue.
	 */
	public static int getParameterValue(String[] args, String name, int defaultValue) {
		try {
			// The default is passed as text, so a missing parameter parses back to defaultValue.
			// "port=abc" throws NumberFormatException and also gives defaultValue.
			return Integer.parseInt(getParameterValue(args, name, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
