/*
 * Turns outgoing text, JSON or binary payloads into websocket frames flagged as masked. It encodes
 * each frame at once on the caller's thread through the harness's socket connection draft, and
 * queues the resulting bytes in FIFO order. A writer then drains the queue with pool. The harness
 * must already hold a socket connection when add is called.
 */
package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.sockets.protocols.websockets.framing.BinaryFrame;
import com.nordara.sockets.protocols.websockets.framing.TextFrame;
import com.nordara.sockets.util.Charsetfunctions;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * A write back buffer that queues encoded websocket frames for the pipeline's socket connection.
 * 
 */
public class WSWriterBuffer {

	private IOutputPipeline harness;
	
	/**
	 * The capacity defaults to Integer.MAX_VALUE, so in practice add returns true.
	 */
	BlockingQueue<ByteBuffer> packetCache;
	
	public WSWriterBuffer(IOutputPipeline harness) {
		this.harness = harness;
		
		this.packetCache = new LinkedBlockingQueue<ByteBuffer>();
	}
	
	public boolean add(String message) {
		
		TextFrame frame = new TextFrame();
		frame.setPayloadData(ByteBuffer.wrap(Charsetfunctions.utf8Bytes(message)));
		frame.setTransferemasked(true);
		
		ByteBuffer buffer = harness.getSocketConnection().getDraft().createBinaryFrame(frame);
		return this.packetCache.add(buffer);
	}
	
	/**
	 * Works like the String overload, using the object's toString text as the payload.
	 */
	public boolean add(JSONObject jsonObject) {
		
		TextFrame frame = new TextFrame();
		frame.setPayloadData(ByteBuffer.wrap(Charsetfunctions.utf8Bytes(jsonObject.toString())));
		frame.setTransferemasked(true);
		
		ByteBuffer buffer = harness.getSocketConnection().getDraft().createBinaryFrame(frame);
		return this.packetCache.add(buffer);
	}
	
	public boolean add(ByteBuffer byteBuffer) {
		
		BinaryFrame frame = new BinaryFrame();
		frame.setPayloadData(byteBuffer);
		frame.setTransferemasked(true);
		
		ByteBuffer b = harness.getSocketConnection().getDraft().createBinaryFrame(frame);
		
		return this.packetCache.add(b);
	}
	
	public ByteBuffer pool(){
		// Does not block; it returns null when no frame is queued.
		return this.packetCache.poll();
	}
}
