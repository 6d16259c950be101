/*
 * A packet list that also totals buffered video time: each added video packet adds one frame's
 * duration, the reciprocal of the frame rate taken from the metadata.
 */
package com.nordara.media.muxer;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.types.PacketType;

import java.util.LinkedList;

public class BufferMediaList extends LinkedList<IMediaPacket> {

    private double bufferedTime = 0;
    private double singleVideoFrameDuration = 0;

    public BufferMediaList(StreamMetaData metadata) {
        this.singleVideoFrameDuration = 1 / metadata.getFrameRate();
    }

    @Override
    public boolean add(IMediaPacket flvPacket) {

        Boolean status = super.add(flvPacket);

        // Audio and other packets add nothing, and remove() takes nothing back off bufferedTime.
        if (flvPacket.getPacketType() == PacketType.VIDEO_PACKET) {
            bufferedTime += singleVideoFrameDuration;
        }

        return status;
    }

    @Override
    public IMediaPacket remove() {
        return super.remove();
    }

}
