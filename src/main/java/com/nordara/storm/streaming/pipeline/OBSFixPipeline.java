/*
 * Sits between a source and a target transport pipeline and forwards every packet, metadata
 * message and event to the target. On the way it fills in whichever of timestamp or timestamp
 * delta a video or audio packet lacks, keeping a separate last timestamp per track. It also adds
 * up media time per track from the metadata's frame rate and audio sample rate. Almost every query
 * (state, meters, counts, metadata) is answered by the target, so a target must be attached before
 * packets or queries arrive; the constructor sets one. startTime is set only by onMetadata.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.listeners.IStreamStateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStreamType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passes packets through to the target pipeline, rebuilding missing timestamps or timestamp deltas on the way.
 */
public class OBSFixPipeline implements IStreamPipeline{
	
	/**
	 * Not read anywhere in this class; OBS handling only sets isOBS in onMetadata.
	 */
	private final boolean IS_OBS_FIX_ENABLED = true;
	
	/**
	 * Stored by attachSource and returned by getSource; no packet is read from it here.
	 */
	private IAbstractPipeline source;
	/**
	 * Receives every forwarded call and answers the delegated queries; set by the constructor and
	 * replaced by attachTarget.
	 */
	private ITransportPipeline target;
	
	//Holds onto values of last timestamps
	private int obsTimestamp = 0;
	/**
	 * Last timestamp seen per track. It starts at 0, so the first packet's delta equals its full
	 * timestamp.
	 */
	private int videoTimestamp = 0;
	/**
	 * Same rule as videoTimestamp: it starts at 0, so the first audio delta equals the first audio
	 * timestamp.
	 */
	private int audioTimestamp = 0;
	
	/**
	 * Running media time in seconds: audio from sample counts, video from one frame duration per
	 * packet.
	 */
	private double audioTotalTime = 0;
	private double videoTotalTime = 0;
	/**
	 * Wall-clock milliseconds at the latest metadata, or 0 before any arrives.
	 */
	private long startTime = 0;
	
	private int videoPacketCount = 0;
	private int audioPacketCount = 0;
	
	/**
	 * Once a matching encoder name sets this, later metadata never clears it.
	 */
	private boolean isOBS = false;
	private Logger logger = LogManager.getLogger(OBSFixPipeline.class);
	
	/**
	 * Only the target is set here; source stays null until attachSource is called.
	 */
	public OBSFixPipeline(ITransportPipeline pipeline) {
		this.target = pipeline;
	}
	
	/**
	 * IDs are not stored: setID ignores its value and getID always returns 0.
	 */
	@Override
	public void setID(int id) {
		
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public IApplication getApplication() {
		return null;
	}

	@Override
	public PipelineType getPipelineType() {
		// Reports TRANSPORT, matching its place between a source and a target.
		return PipelineType.TRANSPORT;
	}

	@Override
	public ITransportPipeline attachSource(ITransportPipeline source) {
		// Returns this so the caller can keep chaining; the given pipeline is only kept for
		// getSource.
		this.source = source;
		return this;
	}

	/**
	 * The cast always holds because attachSource only accepts an ITransportPipeline.
	 */
	@Override
	public ITransportPipeline getSource() {
		return (ITransportPipeline) this.source;
	}

	@Override
	public void attachTarget(ITransportPipeline element) {
		// Per-track timestamps are kept across a target change, so the first delta sent to a new
		// target is measured from the last timestamp sent to the old one.
		this.target = element;
	}

	@Override
	public void detachSource() {
		this.source = null;
	}

	/**
	 * After this, every method that delegates to target throws NullPointerException until a new
	 * target is attached.
	 */
	@Override
	public void detachTarget(ITransportPipeline element) {
		this.target = null;
	}
	
	@Override
	public void onVideoPacket(IVideoPacket videoPacket) {
		// This count is not what getVideoPacketCount returns; that comes from the target.
		this.videoPacketCount++;
		
		//Derive the delta from the last timestamp, or the timestamp from the last one plus the delta
		if(videoPacket.getTimestamp() != null) {
			
			// An absolute timestamp wins. For example, last 960 and timestamp 1000 give delta 40,
			// and 1000 is stored.
			videoPacket.setTimestampDelta((int)videoPacket.getTimestamp() - videoTimestamp);
			videoTimestamp = (int)videoPacket.getTimestamp();
			
		} else if(videoPacket.getTimestampDelta() != null) {
		
			// Only a delta is present. For example, last 1000 and delta 40 give timestamp 1040. If
			// neither value is set, the packet passes unchanged and the stored timestamp stays
			// put.
			videoTimestamp = videoTimestamp + (int)videoPacket.getTimestampDelta();
			videoPacket.setTimestamp(videoTimestamp);
			
		}
		
		//Adds one frame duration based on the metadata frame rate
		double frameDuration = (getStreamMetaData() != null) ? (1 / getStreamMetaData().getFrameRate()) : 0d;
		// Adds 1 / frame rate per packet, for example 1/25 = 0.04 s. It adds 0 when no metadata is
		// available yet.
		videoTotalTime = videoTotalTime + frameDuration;
		// Only video packets call this; audio packets never do.
		calculateTime();
		
		// Forwarded after the fix, so the target sees both fields set whenever the packet carried
		// either one.
		target.onVideoPacket(videoPacket);
	}

	@Override
	public void onAudioPacket(IAudioPacket audioPacket) {

		if(audioPacket.getTimestamp() != null) {
			
			// Same rule as video. For example, last 2000 and timestamp 2023 give delta 23, and
			// 2023 is stored.
			audioPacket.setTimestampDelta((int)audioPacket.getTimestamp() - audioTimestamp);
			audioTimestamp = (int)audioPacket.getTimestamp();
			
		} else if (audioPacket.getTimestampDelta() != null) {
			
			// For example, last 2023 and delta 23 give timestamp 2046.
			audioTimestamp = audioTimestamp + (int)audioPacket.getTimestampDelta();
			audioPacket.setTimestamp(audioTimestamp);
		
		}
		

		// Only FLV audio packets are accepted; any other implementation fails this cast with
		// ClassCastException.
		FLVAudioPacket p = (FLVAudioPacket) audioPacket;
		// Duration in seconds is samples / sample rate, for example 1024 / 44100 ≈ 0.0232 s.
		double d = getStreamMetaData() != null ? (double)p.getAudioSamples()/(double)getStreamMetaData().getAudioSampleRate() : 0;
		// Before any metadata, d is 0, so early audio adds nothing to the total.
		audioTotalTime = audioTotalTime + d;
		
		// Reached only when the FLV cast succeeded; for any other packet type the timestamps were
		// already rewritten but nothing is forwarded.
		target.onAudioPacket(audioPacket);
	}

	@Override
	public void onDataPacket(IDatapacket dataPacket) {
		
		// Data packets get no timestamp handling and pass through untouched.
		target.onDataPacket(dataPacket);
	}

	@Override
	public void onMetadata(StreamMetaData metaData) {
		
		// Requires a non-null encoder name. The match is case-sensitive and finds "obs" anywhere
		// in the name.
		if(metaData.getEncoderName().indexOf("obs") >= 0) {
			this.isOBS = true;
			logger.warn("Detected OBS as source, applying fixer pipeline!");
		}
		
		// Each metadata message resets the start time, so a repeated message restarts the
		// elapsed-time base.
		startTime = System.currentTimeMillis();
		
		// Forwarded after startTime is set, so getStartTime already returns the new value while
		// the target handles the metadata.
		target.onMetadata(metaData);
	}

	@Override
	public void onSourceStateChange(PipelineState newState) {
		
		// Source state changes are not inspected here; the target decides what they mean.
		target.onSourceStateChange(newState);
	}

	/**
	 * Metadata comes from the target, so frame rate and sample rate are whatever the target
	 * currently holds.
	 */
	@Override
	public StreamMetaData getStreamMetaData() {	
		return this.target.getStreamMetaData();
	}

	/**
	 * Neither shutdown nor makeError reaches the target; the target is not closed through this
	 * pipeline.
	 */
	@Override
	public void shutdown() {
		
	}

	@Override
	public boolean isClosed() {
		// Closed exactly when the target reports closed; this pipeline has no closed state of its
		// own.
		return this.target.isClosed();
	}

	@Override
	public void makeError() {
		
	}

	@Override
	public void onStatTimerEvent(StatEventType type) {
		// Stat timer events go straight to the target.
		target.onStatTimerEvent(type);
	}
	
	/**
	 * Computes the seconds elapsed since metadata arrived; the result is not used yet.
	 */
	private void calculateTime() {
		
		// Before any metadata startTime is 0, so the difference is the whole wall-clock time
		// rather than an elapsed span.
		long currentTime = System.currentTimeMillis() - startTime;
		double totalCalcTime = currentTime / 1000d;
		
	}

	@Override
	public void onSubscriptionUpdate(INotification notification) {
		// Notifications go straight to the target.
		target.onSubscriptionUpdate(notification);;
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public PipelineState getState() {
		// State is the target's; this pipeline keeps none.
		return target.getState();
	}

	@Override
	public long getStartTime() {
		// The wall-clock time of the latest onMetadata call, or 0 before any metadata.
		return this.startTime;
	}

	@Override
	public BandwidthMeter getBWMeter() {
		// The meter and the media cache both belong to the target.
		return target.getBWMeter();
	}

	@Override
	public MediaCache getMediaCache() {
		return target.getMediaCache();
	}

	@Override
	public int getVideoPacketCount() {
		return target.getVideoPacketCount();
	}

	@Override
	public int getAudioPacketCount() {
		return target.getAudioPacketCount();
	}

	@Override
	public int getDataPacketCount() {
		return target.getDataPacketCount();
	}

	/**
	 * This pipeline keeps no connection, viewers, keys, auth or listeners, so these members return
	 * fixed defaults or do nothing.
	 */
	@Override
	public ISocketConnection getSocketConnection() {
		return null;
	}

	@Override
	public Iterator<ITransportPipeline> getCopyOfConnectedViewers() {
		return null;
	}

	@Override
	public ITransportPipeline getViewerConnectionByID(int id) {
		return null;
	}

	@Override
	public int getViewersOnlineCount() {
		return 0;
	}

	@Override
	public String getStreamKey() {
		return null;
	}

	@Override
	public String getOriginalStreamKey() {
		return null;
	}

	@Override
	public void subscribe(IOutputPipeline pipeline) {
		
	}

	@Override
	public void unsubscribe(IOutputPipeline pipeline) {
		
	}

	@Override
	public HashMap<String, Object> getOptParameters() {
		return null;
	}

	@Override
	public HashMap<String, SubVideoStream> getSubStreamsMap() {
		return null;
	}

	@Override
	public void onSubStreamStateUpdate(IStreamPipeline subStream, PipelineState newState) {
		
	}

	@Override
	public void setAuthData(AuthData authData) {
		
	}

	@Override
	public AuthData getAuthData() {
		return null;
	}

	@Override
	public VideoStreamType getVideoStreamType() {
		return null;
	}

	/**
	 * Returns null at once without waiting, whatever timeout is given.
	 */
	@Override
	public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
		return null;
	}

	@Override
	public void onPublishStateChange(boolean isPublished) {
		
	}

	@Override
	public void setState(PipelineState state) {

	}

	@Override
	public void registerStateListener(IStreamStateListener listener) {

	}

	@Override
	public boolean unregisterStateListener(IStreamStateListener listener) {
		// No listeners are kept, so removal always reports false.
		return false;
	}

	@Override
	public void initialize() {

	}

	@Override
	public TimeChain getAudioTimeChain() {
		return null;
	}

}
