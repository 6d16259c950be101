package com.nordara.storm.streaming.containers;

import com.nordara.storm.streaming.containers.types.ContainerType;
import com.nordara.storm.streaming.containers.types.PacketType;

import java.nio.ByteBuffer;

public interface IMediaPacket {

    int getID();

    void setID(int ID);

    int getOriginalID();

    void setOriginalID(int ID);

    /**
     * Timestamps are boxed and may be null. MediaCache unboxes getTimestamp for video frames and
     * sets it to 0 on cached headers and keyframes.
     */
    Integer getTimestamp();

    void setTimestamp(Integer timestamp);

    Integer getTimestampDelta();

    void setTimestampDelta(Integer timestampDelta);

    int getCompositionTime();

    void setCompositionTime(int compositionTime);

    int getDuration();

    void setDuration(int duration);

    ByteBuffer getPayload();

    ByteBuffer copyPayload();

    void setPayLoad(ByteBuffer payload);

    /**
     * Returns type of container this media packet was recieved in
     *
     * @return Enum representing the type of container this media packet was recieved in
     */
    ContainerType getContainerType();

    void setContainerType(ContainerType containerType);

    PacketType getPacketType();

    void setPacketType(PacketType packetType);

    int getPayloadSize();

    boolean isProcessed();

    boolean isValid();

    /**
     * {@inheritDoc}
     */
    String toString();

    /**
     * MediaCache casts the copy of a video packet to IVideoPacket, so a copy must keep the
     * interface of its source.
     */
    IMediaPacket copy();

}
