/*
 * Enumerates five statistic event categories, ALL among them, as plain constants.
 */
package com.nordara.storm.streaming.applications.statistics;

public enum StatEventType {
    TOUCH,
    STREAM,
    VIEWER,
    ALL,
    USAGE
}
