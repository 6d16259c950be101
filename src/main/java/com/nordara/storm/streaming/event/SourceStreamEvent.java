/*
 * Carries a source-side stream event made of an action and a stream key, and reports SOURCE_EVENT
 * as its type. The cloud stream data is not supplied up front; getCloudStreamData looks it up
 * through CloudService by stream key.
 */
package com.nordara.storm.streaming.event;

import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.api.models.LogStatus;

public class SourceStreamEvent implements IStreamEvent {

    private StreamActionEvent action;
    private String streamKey;
    private LogStatus status;
    private ResourceWrapper cloudStreamData;

    public SourceStreamEvent(StreamActionEvent action, String streamKey) {
        this.action = action;
        this.streamKey = streamKey;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public ResourceWrapper getCloudStreamData() {
        try {
            // The lookup repeats on every call and only the latest result stays in the field; any
            // failure is rethrown as an unchecked exception wrapping the original cause.
            cloudStreamData = CloudService.getStream(streamKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return cloudStreamData;
    }

    @Override
    public StreamEventType getStreamEventType() {
        return StreamEventType.SOURCE_EVENT;
    }

    @Override
    public StreamActionEvent getStreamActionType() {
        return action;
    }
}
