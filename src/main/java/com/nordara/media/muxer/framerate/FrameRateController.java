/*
 * Keeps audio and video packets queued in arrival order and estimates the frame rate as a running
 * average of how many video packets sit in a window of about one second of audio. Each audio
 * packet adds its duration. Once queued audio passes one second, removeUntilLastAudio drops
 * packets from the head through the first audio packet, counts the video packets left, and adds
 * that count to sum. getCurrentFPS rounds sum / count, where the nominal metadata rate is the
 * first term. Metadata must be set before any audio packet, because durations divide by its sample
 * rate.
 */
package com.nordara.media.muxer.framerate;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.types.PacketType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FrameRateController {
  private StreamMetaData metadata;

  /**
   * FIFO of packets, with the oldest at the head.
   */
  private final Queue<IMediaPacket> frameQueue;

  private double audioFrameDuration;

  /**
   * Seconds of audio still in the queue; it goes down on removal, unlike totalAudioTime, which
   * only grows.
   */
  private double totalAudioFrameDuration;

  private final boolean CONTROL_ON_STATIC_FRAMERATE = true;

  private List<IMediaPacket> list;

  private double sum =  0;

  /**
   * Number of terms in sum, counting the seeded nominal rate as one.
   */
  private double count =  0;

  private double currentFPS;

  private double nominalFPS;

  private double totalAudioTime = 0;

  private double totalVideoTime = 0;

  public FrameRateController(StreamMetaData metadata) {
    this.metadata = metadata;
    this.frameQueue = new LinkedList<IMediaPacket>();
    this.totalAudioFrameDuration = 0.0;
    currentFPS =   this.metadata.getFrameRate();
    nominalFPS =   this.metadata.getFrameRate();
    // The nominal rate enters the average as its first sample, so early readings stay near it.
    sum = this.metadata.getFrameRate();
    count = 1;
  }

  public FrameRateController() {
    this.frameQueue = new LinkedList<IMediaPacket>();
    this.totalAudioFrameDuration = 0.0;
    count = 1;
  }

  public void addMetaData(StreamMetaData metaData) {
    this.metadata = metaData;
    nominalFPS =   this.metadata.getFrameRate();
    // sum is reset to the metadata rate while count keeps whatever value it already has.
    sum = this.metadata.getFrameRate();
  }

  public void addFrame(IMediaPacket flvPacket) {
    if (flvPacket.getPacketType() == PacketType.AUDIO_PACKET) {
      FLVAudioPacket audioPacket = (FLVAudioPacket) flvPacket;
      double audioFrameLength =
              ((double) audioPacket.getAudioSamples() / metadata.getAudioSampleRate());
      totalAudioFrameDuration += audioFrameLength;
      totalAudioTime += audioFrameLength;
      frameQueue.add(flvPacket);
      // Only one audio packet is removed per call, so the queue stays at about one second of
      // audio.
      if (totalAudioFrameDuration > 1.0) {
        removeUntilLastAudio();
      }
    } else if (flvPacket.getPacketType() == PacketType.VIDEO_PACKET) {
      frameQueue.add(flvPacket);
    }
  }

  private void removeUntilLastAudio() {
    // Video packets at the head are polled and thrown away by recursing until an audio packet or
    // an empty queue is reached.
    IMediaPacket flvPacket = frameQueue.poll();
    if (flvPacket != null) {
      if (flvPacket.getPacketType() == PacketType.VIDEO_PACKET) {
        removeUntilLastAudio();
      } else if (flvPacket.getPacketType() == PacketType.AUDIO_PACKET) {
        FLVAudioPacket audioPacket = (FLVAudioPacket) flvPacket;
        double audioFrameLength =
                ((double) audioPacket.getAudioSamples() / metadata.getAudioSampleRate());
        totalAudioFrameDuration -= audioFrameLength;
        currentFPS = 0;
        // Example: 25 video packets left after removal with sum 30 and count 1 gives sum 55 and
        // count 2.
        List<IMediaPacket> list = new ArrayList<>(frameQueue);
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).getPacketType() == PacketType.VIDEO_PACKET) {
            currentFPS++;
          }
        }

        sum = sum + currentFPS;
        count++;
      }
    }
  }

  public double getCurrentFPS() {

    if (!metadata.isFrameRateSpecified()) {
    }

    // Continuing the example, 55 / 2 = 27.5 rounds to 28. count starts at 1, so it is never zero
    // here.
    return Math.round(sum / count);
  }

}
