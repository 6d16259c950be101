/*
 * Tells source events from target events, as returned by getStreamEventType.
 */
package com.nordara.storm.streaming.event;

public enum StreamEventType {
    SOURCE_EVENT,
    TARGET_EVENT
}
