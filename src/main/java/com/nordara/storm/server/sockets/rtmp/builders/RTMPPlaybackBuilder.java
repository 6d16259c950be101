/*
 * Builds each outgoing playback message from scratch. A status or metadata Amf0Object is placed in
 * an ordered argument list whose first entry is the AMF0 handler name. That list and the caller's
 * chunk stream ID become the frame. The onStatus command replies always use the layout handler
 * name, transaction ID 0, null command object, then the info object. The data messages put the
 * handler name first and the payload after it. Every factory except createSampleAccess also sets
 * the caller's message stream ID on the frame, so the reply belongs to the client's stream.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.storm.streaming.containers.StreamMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Static factories for the AMF0 frames sent to a playing client: onStatus replies are command
 * frames, as RTMP clients read them, the rest data frames. Each call builds a new argument list
 * and a new frame, so nothing is shared between calls.
 */
public class RTMPPlaybackBuilder
{
    /**
     * Error-level status for a stream that cannot be found. The stream name appears in both
     * description and details, so "cam1" gives the description "Failed to play cam1; stream not
     * found.".
     */
    public static IRTMPFrame createStreamNotFound(String streamName, int chunkStreamID, int streamID, int clientID)
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetStream.Play.StreamNotFound");
        firstObject.addProperty("description", "Failed to play " + streamName + "; stream not found." );
        firstObject.addProperty("clientid", clientID );
        firstObject.addProperty("details", streamName );

        // The client reads AMF0 command arguments by position, so this order matters: handler
        // name, transaction ID 0, null command object, then the info object.
        List<Object> result = new ArrayList<>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        result.add( firstObject );

        RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame( result, chunkStreamID);
        // The message stream ID is set after construction because the frame constructor takes only
        // the argument list and the chunk stream ID.
        frame.setStreamID( streamID );
        return frame;
    }

    /**
     * Status-level notice that the stream is no longer published. Unlike the not-found reply, its
     * info object has no details property.
     */
    public static IRTMPFrame createUnpublishOnStatus( String streamName, int chunkStreamID, int streamID, int clientID )
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Play.UnpublishNotify");
        firstObject.addProperty("description", streamName + " is now unpublished.");
        firstObject.addProperty("clientid", clientID);

        List<Object> result = new ArrayList<>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        result.add( firstObject );

        RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame( result, chunkStreamID);
        frame.setStreamID( streamID );
        return frame;
    }

    /**
     * Same layout as the unpublish notice, with the code NetStream.Play.Reset and its own
     * description.
     */
    public static IRTMPFrame createPlayOnStatusReset( String streamName, int chunkStreamID, int streamID, int clientID )
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Play.Reset");
        firstObject.addProperty("description", "Playing and resetting " + streamName);
        firstObject.addProperty("clientid", clientID);

        List<Object> result = new ArrayList<>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        result.add( firstObject );

        RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame( result, chunkStreamID);
        frame.setStreamID( streamID );
        return frame;
    }

    /**
     * The start status adds two properties with fixed values, isFastPlay false and timecodeOffset
     * 5000 written as a long. Neither depends on the arguments.
     */
    public static IRTMPFrame createPlayOnStatusStart( String streamName, int chunkStreamID, int streamID, int clientID )
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Play.Start");
        firstObject.addProperty("description", "Started playing " + streamName );
        firstObject.addProperty("clientid", clientID);
        firstObject.addProperty("isFastPlay", false);
        firstObject.addProperty("timecodeOffset", 5000L);

        List<Object> result = new ArrayList<>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        result.add( firstObject );

        RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame( result, chunkStreamID);
        frame.setStreamID( streamID );
        return frame;
    }

    /**
     * Sent as a data frame, so the list holds only the handler name and the info object, with no
     * transaction ID or null slot. The info object carries only level and code.
     */
    public static IRTMPFrame createDataStart( String streamName, int chunkStreamID, int streamID, int clientID )
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Data.Start");

        List<Object> result = new ArrayList<>();
        result.add("onStatus");
        result.add( firstObject );

        RTMPDataAMF0Frame frame = new RTMPDataAMF0Frame( result, chunkStreamID);
        frame.setStreamID( streamID );
        return frame;
    }

    /**
     * Takes only a chunk stream ID and, unlike the other factories, never calls setStreamID. The
     * payload is the name followed by three false flags.
     */
    public static IRTMPFrame createSampleAccess( int chunkStreamID )
    {
        List<Object> result = new ArrayList<>();
        result.add("|RtmpSampleAccess");
        result.add(false);
        result.add(false);
        result.add(false);

        return new RTMPDataAMF0Frame( result, chunkStreamID);
    }

    /**
     * Copies each metadata getter into the onMetaData object, value for value, so metaData must
     * not be null. The audio channel layout flags below are fixed.
     */
    public static IRTMPFrame createMetaData( StreamMetaData metaData, int chunkStreamID, int streamID )
    {
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("duration", metaData.getDuration() );
        firstObject.addProperty("fileSize", metaData.getFileSize() );
        firstObject.addProperty("width", metaData.getWidth() );
        firstObject.addProperty("height", metaData.getHeight() );
        firstObject.addProperty("videocodecid", metaData.getVideoCodecID() );
        firstObject.addProperty("videodatarate", metaData.getVideoDataRate() );
        firstObject.addProperty("framerate", metaData.getFrameRate() );

        firstObject.addProperty("audiocodecid", metaData.getAudioCodecID() );
        firstObject.addProperty("audiodatarate", metaData.getAudioDataRate() );
        firstObject.addProperty("audiosamplerate", metaData.getAudioSampleRate() );
        firstObject.addProperty("audiosamplesize", metaData.getAudioSampleSize() );
        firstObject.addProperty("audiochannels", metaData.getAudioChannels() );
        // channel layout flags are fixed: always reported as stereo
        firstObject.addProperty("stereo", true);
        firstObject.addProperty("2.1", false);
        firstObject.addProperty("3.1", false);
        firstObject.addProperty("4.0", false);
        firstObject.addProperty("4.1", false);
        firstObject.addProperty("5.1", false);
        firstObject.addProperty("7.1", false);
        firstObject.addProperty("encoder", metaData.getEncoderName() );

        List<Object> result = new ArrayList<>();
        // onMetaData goes out as a data frame holding just the handler name and the object.
        result.add("onMetaData");
        result.add( firstObject );

        RTMPDataAMF0Frame frame = new RTMPDataAMF0Frame( result, chunkStreamID);
        frame.setStreamID( streamID );
        return frame;
    }
}
