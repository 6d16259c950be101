/*
 * Common contract for stream events: each reports its event kind and the action it carries.
 */
package com.nordara.storm.streaming.event;

public interface IStreamEvent {
    StreamEventType getStreamEventType();

    StreamActionEvent getStreamActionType();
}
