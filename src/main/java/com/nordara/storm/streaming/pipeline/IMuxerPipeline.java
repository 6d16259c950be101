/*
 * Callback for newly created packet buffers, each delivered through onPacketCreation.
 */
package com.nordara.storm.streaming.pipeline;

import java.nio.ByteBuffer;

public interface IMuxerPipeline {

    public void onPacketCreation(ByteBuffer inputBuffer);

}
