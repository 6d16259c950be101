/*
 * Builds the client-side AMF0 play command that asks a server for a named stream. Like the other
 * builders, it places the command values in order and sets the chunk and message stream ids on the
 * frame.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

public class RTMPClientFrameBuilder {
	/**
	 * Requests the named stream with transaction 4 and start 0.
	 */
	public static IRTMPFrame createAMF0Play(String streamName, int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("play");
		result.add(4);
		result.add(null);
		result.add(streamName);
		result.add(0);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
}
