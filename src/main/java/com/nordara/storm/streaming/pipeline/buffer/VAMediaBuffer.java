package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A buffer of audio and video packets that tracks the time they hold.
 * 
 */
public class VAMediaBuffer {

	private IOutputPipeline harness;
	
	/**
	 * This cache of MediaPackets.
	 */
	BlockingQueue<IMediaPacket> packetCache;
	
	/**
	 * Set once packets have started to be polled from the buffer
	 */
	private boolean hasStarted = false;
	
	/**
	 * The minimum buffer size.
	 */
	private volatile int minBufferSize = 0;
	
	/**
	 * Stored audio time
	 */
	private int storedAudioTime = 0;
	
	/**
	 * Stored video time
	 */
	private int storedVideoTime = 0;
	
	/**
	 * Total audio time
	 */
	private int audioTotalTime = 0;
	
	/**
	 * Total video time
	 */
	private int videoTotalTime = 0;
	
	private Object synchObject = new Object();
	
	//TODO: implement min buffer size level for buffer
	public VAMediaBuffer(IOutputPipeline harness, int minBufferSize) {
		this.harness = harness;
		this.minBufferSize = minBufferSize;
		
		// Unbounded queue, so add does not block for lack of space.
		this.packetCache = new LinkedBlockingQueue<IMediaPacket>();
	}
	
	public VAMediaBuffer(IOutputPipeline harness) {
		this(harness, 0);
	}
	
	public boolean add(IMediaPacket packet) {
		
		// Only audio and video packets add to the time counters. Other packet types are queued
		// without counting. poll lowers the stored times on the consumer's thread.
		synchronized (synchObject) {
			switch (packet.getPacketType()) {
			case VIDEO_PACKET:
				//If a video packet comes in, adjust video time
				this.videoTotalTime = this.videoTotalTime + packet.getDuration();
				this.storedVideoTime = this.storedVideoTime + packet.getDuration();
				break;
			case AUDIO_PACKET:
				this.audioTotalTime = this.audioTotalTime + packet.getDuration();
				this.storedAudioTime = this.storedAudioTime + packet.getDuration();
				break;
			default:
				break;
			}
		}
		
		return this.packetCache.add(packet);
	}
	
	public IMediaPacket poll(long timeout, TimeUnit unit) throws InterruptedException{
		
		//Marks the buffer as started
		hasStarted = true;
		
		IMediaPacket packet = this.packetCache.poll(timeout, unit);
		
		// A polled packet's time leaves the stored time; the total times keep it.
		if (packet != null) {
			synchronized (synchObject) {
				switch (packet.getPacketType()) {
				case VIDEO_PACKET:
					this.storedVideoTime = this.storedVideoTime - packet.getDuration();
					break;
				case AUDIO_PACKET:
					this.storedAudioTime = this.storedAudioTime - packet.getDuration();
					break;
				default:
					break;
				}
			}
		}
		
		return packet;
	}
	
	/**
	 * The only place where the total times are reset; polling lowers only the stored times.
	 */
	public void clear(){
		this.packetCache.clear();
		this.audioTotalTime = 0;
		this.videoTotalTime = 0;
		this.storedAudioTime = 0;
		this.storedVideoTime = 0;
		this.hasStarted = false;
	}
	
	/**
	 * The smaller of the two tracks. For example, 3000 audio and 2000 video give 2000. It stays 0
	 * until both kinds have been added.
	 */
	public double getBufferSize() {
		return Math.min(storedAudioTime, storedVideoTime);
	}
	
	public void setMinBufferSize(int minBufferSize) {
		this.minBufferSize = minBufferSize;
	}
	
	public int getTotalAudioTime(){
		return this.audioTotalTime;
	}
	
	public int getTotalVideoTime(){
		return this.videoTotalTime;
	}
	
	/**
	 * Empties the queue but keeps the time counters and hasStarted, unlike clear.
	 */
	public void destory(){
		this.packetCache.clear();
		
	}
}
