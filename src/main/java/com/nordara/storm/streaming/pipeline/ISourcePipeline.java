/*
 * Transport pipeline that reports which kind of source feeds it.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.pipeline.source.SourceType;

public interface ISourcePipeline extends ITransportPipeline {

    public SourceType getSourceType();

}
