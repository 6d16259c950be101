/*
 * The callback receives both the stream and its new state, so one listener can watch many streams
 * and tell them apart.
 */
package com.nordara.storm.streaming.pipeline.listeners;

import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

/**
 * Told of every state change of a stream it is registered with.
 */
public interface IStreamStateListener {

    void onStreamStatusUpdate(IStreamPipeline videoStream, PipelineState pipelineState);
}
