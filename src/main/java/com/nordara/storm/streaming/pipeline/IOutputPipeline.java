/*
 * Transport pipeline on the outgoing side: it builds packets from video and audio packets, takes
 * queued ByteBuffers and sends them, and reports a harness type. It also declares pause and play
 * controls and a timed poll that waits up to the given delay for the next media packet and may be
 * interrupted.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public interface IOutputPipeline extends ITransportPipeline {

    public IMediaPacket getMediaPacketFromBuffer(long pollDelay, TimeUnit timeUnit) throws InterruptedException;

    ByteBuffer getPacketFromQueue();

    void sendPacket(ByteBuffer packet);

    HarnessType getHarnessType();

    public void createVideoPacket(IVideoPacket videoPacket);

    public void createAudioPacket(IAudioPacket audioPacket);

    public void pause();

    public void play();

}
