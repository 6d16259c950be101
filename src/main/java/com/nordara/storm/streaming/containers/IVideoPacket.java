package com.nordara.storm.streaming.containers;

import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.VideoCodecType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;

import java.nio.ByteBuffer;

/**
 * MediaCache switches on getVideoFrameType. For AVC_H264 keyframes it also checks the AVC packet
 * type to find sequence headers.
 */
public interface IVideoPacket extends IMediaPacket {

    VideoFrameType getVideoFrameType();

    VideoCodecType getVideoCodecType();

    /**
     * Gets the video frame data.
     *
     * @return Frame video data as ByteBuffer
     */
    ByteBuffer getVideoFrameData();

    /**
     * Gets type of AVC packet.
     *
     * @return AVC packet type
     */
    AVCPacketType getAVCPacketType();

}
