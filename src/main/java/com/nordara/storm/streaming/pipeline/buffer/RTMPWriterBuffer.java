package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A write back buffer that queues encoded frames for the pipeline's socket connection.
 * 
 */
public class RTMPWriterBuffer {

	private IOutputPipeline harness;
	
	/**
	 * Encoded frames waiting to be written.
	 */
	BlockingQueue<ByteBuffer> packetCache;
	
	public RTMPWriterBuffer(IOutputPipeline harness) {
		this.harness = harness;
		
		this.packetCache = new LinkedBlockingQueue<ByteBuffer>();
	}
	
	public boolean add(IFramedata packet) {
		// The frame is encoded when added, not when sent. This needs the harness to already have a
		// socket connection.
		ByteBuffer buffer = harness.getSocketConnection().getDraft().createBinaryFrame(packet); 
		return this.packetCache.add(buffer);
	}
	
	/**
	 * Does not block; returns null when the queue is empty.
	 */
	public ByteBuffer pool(){
		return this.packetCache.poll();
	}
}
