/*
 * Holds the state shared by FLV audio and video packets: the raw tag payload, packet and container
 * type, timing values and the processed and valid flags. Subclasses fill the payload and timing in
 * their constructors and then parse the payload, and the parsing sets the two flags that this
 * class only reads back. Everything else is get and set access required by IMediaPacket, and no
 * values set here are checked against each other.
 */
package com.nordara.storm.streaming.containers.flv;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.types.ContainerType;
import com.nordara.storm.streaming.containers.types.PacketType;

import java.nio.ByteBuffer;

public abstract class AbstractFLVPacket implements IMediaPacket{
    protected int id;
    protected int originalID;
    protected ByteBuffer payload;
    protected PacketType packetType;
    /**
     * Every packet starts as FLV; setContainerType can change it afterwards.
     */
    protected ContainerType containerType = ContainerType.FLV;
    /**
     * Boxed so a source frame may leave the timestamp or its delta as null; callers that unbox
     * these must handle that.
     */
    protected Integer timestamp;
    protected Integer timestampDelta;
    protected int compositionTime;
    protected int duration;
    /**
     * Package-private so the parsers in this package can set both flags directly; both start false
     * and become true only once a header and frame data were read.
     */
    boolean isProcessed=false;
    boolean isValid=false;


    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public void setID(int id) {
        this.id=id;
    }

    @Override
    public int getOriginalID() {
        return this.originalID;
    }

    @Override
    public void setOriginalID(int id) {
        this.originalID=id;
    }

    @Override
    public Integer getTimestamp(){
        return this.timestamp;
    }

    @Override
    public void setTimestamp(Integer timestamp){
        this.timestamp=timestamp;
    }
    @Override
    public Integer getTimestampDelta(){
        return this.timestampDelta;
    }

    @Override
    public void setTimestampDelta(Integer timestampDelta){
        this.timestampDelta=timestampDelta;
    }
    @Override
    public int getCompositionTime() {
        return this.compositionTime;
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    @Override
    public void setDuration(int duration) {
        this.duration=duration;
    }

    @Override
    public void setCompositionTime(int compositionOffset) {
        this.compositionTime=compositionOffset;
    }

    @Override
    public ByteBuffer getPayload() {
        return this.payload;
    }

    @Override
    public ByteBuffer copyPayload() {
        // The copy is sized from capacity and filled from the whole backing array, so the source
        // buffer's position and limit are neither used nor moved; the result is rewound to 0 for
        // reading.
        ByteBuffer copy = ByteBuffer.allocate(payload.capacity());
        copy.put(payload.array());
        copy.position(0);
        return copy;
    }

    @Override
    public void setPayLoad(ByteBuffer payload) {
        this.payload=payload;
    }

    @Override
    public ContainerType getContainerType() {
        return this.containerType;
    }

    @Override
    public void setContainerType(ContainerType containerType) {
        this.containerType=containerType;
    }

    @Override
    public PacketType getPacketType() {
        return this.packetType;
    }

    @Override
    public void setPacketType(PacketType packetType) {
        this.packetType=packetType;
    }

    @Override
    public int getPayloadSize() {
        // Reports capacity rather than remaining bytes, so the size does not change as a parser
        // advances the position; a missing payload counts as 0.
        return payload!=null ? payload.capacity() : 0;
    }

    @Override
    public boolean isProcessed() {
        return this.isProcessed;
    }

    @Override
    public boolean isValid() {
        return this.isValid;
    }

    @Override
    public abstract String toString();
}
