/*
 * Estimates a video frame rate by counting video packets against elapsed audio time, which is
 * worked out from each audio packet's sample count and the metadata sample rate. Metadata must be
 * given first, through the constructor or addMetaData. Until then addFrame ignores every packet.
 * When the gathered audio passes one second, the ratio becomes the measured rate and both counters
 * restart. getCurrentFPS prefers a frame rate that the metadata marks as specified.
 */
package com.nordara.media.muxer.framerate;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;

public class FrameRateAnalyser {

  private StreamMetaData metadata;

  private volatile double audioTime = 0;

  private volatile double videoFrameCount = 0;

  private volatile double currentFPS = 0;

  public FrameRateAnalyser(StreamMetaData metaData) {
    this.metadata = metaData;
    // Seeds the measured rate with the metadata rate, so reads before the first full window return
    // it.
    currentFPS =   this.metadata.getFrameRate();

  }

  public FrameRateAnalyser() {}

  public void addMetaData(StreamMetaData metaData) {
    this.metadata = metaData;
    currentFPS =   this.metadata.getFrameRate();
  }

  /**
   * Process The FLV frame.
   *
   * @param packet the packet need to be processed.
   */
  public void addFrame(IMediaPacket packet) {
    // Packets that arrive before metadata are dropped, not counted later.
    if (metadata == null)
      return;

    switch (packet.getPacketType()) {
      case AUDIO_PACKET:
        FLVAudioPacket audioPacket = (FLVAudioPacket) packet;
        // Duration of this audio packet in seconds, for example 1024 samples at 44100 Hz gives
        // about 0.0232 s.
        double audioFrameLength =
               ((double) audioPacket.getAudioSamples() / metadata.getAudioSampleRate());
        audioTime += audioFrameLength;
        // Example: 30 video packets counted while audio reaches 1.02 s gives 30 / 1.02, about 29.4
        // fps.
        if (audioTime > 1.0) {
          currentFPS = videoFrameCount / audioTime;
          audioTime = 0.0;
          videoFrameCount = 0;
        }
        break;
      case VIDEO_PACKET:
        videoFrameCount++;
        break;
      default:
        break;
    }
  }

  /**
   * Get the current FPS value.
   *
   * @return The frame rate from the metadata if it is specified, otherwise the measured FPS.
   */
  public double getCurrentFPS() {
    return (metadata != null && metadata.isFrameRateSpecified()) ? metadata.getFrameRate()
           : currentFPS;
  }
}
