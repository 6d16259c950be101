/*
 * Carries a target-side stream event: action, stream key and cloud stream data, all fixed in the
 * constructor, with TARGET_EVENT as its type. Unlike SourceStreamEvent, the cloud data comes from
 * the caller and is returned as given, with no lookup.
 */
package com.nordara.storm.streaming.event;

import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.api.models.LogStatus;

public class TargetStreamEvent implements IStreamEvent {

    private StreamActionEvent action;
    private String streamKey;
    private LogStatus status;
    private ResourceWrapper cloudStreamData;

    public TargetStreamEvent(StreamActionEvent action, String streamKey,
                             ResourceWrapper cloudStreamData) {
        this.action = action;
        this.streamKey = streamKey;
        // Stored as passed; if the caller gives null, getCloudStreamData returns null.
        this.cloudStreamData = cloudStreamData;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public ResourceWrapper getCloudStreamData() {
        return cloudStreamData;
    }

    @Override
    public StreamEventType getStreamEventType() {
        return StreamEventType.TARGET_EVENT;
    }

    @Override
    public StreamActionEvent getStreamActionType() {
        return action;
    }
}
