/*
 * Returned by getPipelineType: transport pipelines report TRANSPORT and harnesses OUTPUT.
 */
package com.nordara.storm.streaming.pipeline;

/**
 * Where a pipeline stands: it feeds a stream, carries it, or plays it out.
 */
public enum PipelineType {
    SOURCE, TRANSPORT, OUTPUT
}
