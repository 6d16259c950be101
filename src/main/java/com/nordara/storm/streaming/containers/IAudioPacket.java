package com.nordara.storm.streaming.containers;

import com.nordara.storm.streaming.containers.types.AudioChannels;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.AudioSampleRate;
import com.nordara.storm.streaming.containers.types.AudioSampleSize;

/**
 * Audio view of a media packet. MediaCache checks getAudioCodec for AAC, then getAudioPacketType,
 * to tell sequence headers from ordinary audio frames.
 */
public interface IAudioPacket extends IMediaPacket {

    AudioCodecType getAudioCodec();

    /**
     * Gets the audio sample rate.
     *
     * @return audio sampling rate used according to spec
     */
    AudioSampleRate getAudioSampleRate();

    /**
     * Gets the audio sample size.
     *
     * @return audio sampling size samples
     */
    AudioSampleSize getAudioSampleSize();

    /**
     * Gets number of channels used.
     *
     * @return configuration and number of channels used
     */
    AudioChannels getAudioChannels();

    AudioPacketType getAudioPacketType();

}
