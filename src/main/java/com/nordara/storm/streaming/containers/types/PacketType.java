/*
 * Tags a media packet as audio, video or data, or as a poison packet.
 */
package com.nordara.storm.streaming.containers.types;

public enum PacketType {
    AUDIO_PACKET,
    VIDEO_PACKET,
    DATA_PACKET,
    POISON_PACKET
}
