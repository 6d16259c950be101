/*
 * Builds one onStatus command frame from a caller-supplied level, code and description. It uses
 * the same positional layout as the playback statuses: handler name, transaction ID 0, null, then
 * the info object.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Publish-side status replies go out as command frames, as the playback statuses do.
 */
public class RTMPPublishFrameBuilder
{
    /**
     * All status text comes from the caller, so this code uses it for both publish and play
     * denials. streamID becomes the frame's message stream ID.
     */
    public static IRTMPFrame createAMF0OnStatus( int chunkStreamID, int streamID, int clientID, String level, String code, String description )
    {
        List<Object> result = new ArrayList<>();

        result.add("onStatus");
        result.add(0);
        result.add(null);

        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", level );
        firstObject.addProperty("code", code );
        firstObject.addProperty("description", description );
        firstObject.addProperty("clientid", clientID );
        result.add( firstObject );

        RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame( result, chunkStreamID );
        frame.setStreamID( streamID );
        return frame;
    }
}
