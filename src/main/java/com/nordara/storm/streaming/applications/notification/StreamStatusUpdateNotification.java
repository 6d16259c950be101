/*
 * Carries a stream pipeline together with a PipelineState, both fixed at construction since no
 * setters exist, and always reports ON_STREAM_STATUS_UPDATE as its type.
 */
package com.nordara.storm.streaming.applications.notification;

import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

public class StreamStatusUpdateNotification implements INotification {

    private IStreamPipeline stream;
    private PipelineState state;

    public StreamStatusUpdateNotification(IStreamPipeline stream, PipelineState state) {
        this.stream = stream;
        this.state = state;
    }

    public IStreamPipeline getStream() {
        return stream;
    }

    /**
     * Returns the state passed to the constructor, not one read from the pipeline.
     */
    public PipelineState getStreamState() {
        return state;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.ON_STREAM_STATUS_UPDATE;
    }

}
