/*
 * Builds RTMP AMF0 command frames for connect, FCPublish, createStream and publish replies. Each
 * method fills an ordered list of command arguments (command name, transaction id, an optional
 * null slot, then objects or values), wraps it in an RTMPCommandAMF0Frame on the given chunk
 * stream and sets the message stream id. The connect overloads differ only in whether a user query
 * is appended to app, swfUrl and tcUrl.
 */
package com.nordara.storm.server.sockets.rtmp;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

public class RTMPFrameBuilder {
	/**
	 * Builds an AMF0 "connect" command (transaction ID 1) for the given host and application.
	 */
	public static IRTMPFrame createAMF0Connect(int chunkStreamID, int streamID, String hostName, String appName) {
		List<Object> result = new ArrayList<Object>();
		result.add("connect");
		result.add(1);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("app", appName);
		firstObject.addProperty("type", "nonprivate");
		firstObject.addProperty("supportsGoAway", true);
		firstObject.addProperty("fmsVer", "FMS/3,5,7,7009");
		firstObject.addProperty("swfUrl", "rtmp://"+hostName+"/"+appName);
		firstObject.addProperty("tcUrl", "rtmp://"+hostName+"/"+appName);
		result.add(firstObject);
		// The chunk stream id goes to the constructor, while the message stream id is set
		// separately on the frame.
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Same connect frame as the overload above, but app, swfUrl and tcUrl carry an authmod user
	 * query; with appName "live" and userName "u", app becomes "live?authmod=adobe&user=u".
	 */
	public static IRTMPFrame createAMF0Connect(int chunkStreamID, int streamID, String hostName, String appName, String userName) {
		String authBlock = "?authmod=adobe&user="+userName;
		List<Object> result = new ArrayList<Object>();
		result.add("connect");
		result.add(1);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("app", appName + authBlock);
		firstObject.addProperty("type", "nonprivate");
		firstObject.addProperty("supportsGoAway", true);
		firstObject.addProperty("fmsVer", "FMS/3,5,7,7009");
		firstObject.addProperty("swfUrl", "rtmp://"+hostName+"/"+appName+authBlock);
		firstObject.addProperty("tcUrl", "rtmp://"+hostName+"/"+appName+authBlock);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	
	/**
	 * Builds app, swfUrl and tcUrl the same way as the userName overload.
	 */
	public static IRTMPFrame createAMF0Connect(int chunkStreamID, int streamID, String hostName, String appName, String userName, String password, String salt, String challange) {
		String authBlock = "?authmod=adobe&user="+userName;
		List<Object> result = new ArrayList<Object>();
		result.add("connect");
		result.add(1);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("app", appName + authBlock);
		firstObject.addProperty("type", "nonprivate");
		firstObject.addProperty("supportsGoAway", true);
		firstObject.addProperty("fmsVer", "FMS/3,5,7,7009");
		firstObject.addProperty("swfUrl", "rtmp://"+hostName+"/"+appName+authBlock);
		firstObject.addProperty("tcUrl", "rtmp://"+hostName+"/"+appName+authBlock);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Replies to FCPublish with onFCPublish, transaction 0 and a null command object slot,
	 * followed by a NetStream.Publish.Start status with fixed description and clientid values.
	 */
	public static IRTMPFrame createAMF0FCPublishResult(int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("onFCPublish");
		result.add(0);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "status");
		firstObject.addProperty("code", "NetStream.Publish.Start");
		firstObject.addProperty("description", "FCPublish to stream test");
		firstObject.addProperty("clientid", 448299570);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Echoes commandID as the transaction id so the client can match this _result to its
	 * createStream request; the new stream id returned is always 1, whatever streamID the frame is
	 * sent on.
	 */
	public static IRTMPFrame createAMF0CreateStreamResult(int commandID, int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("_result");
		result.add(commandID);
		result.add(null);
		result.add(1);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * onStatus reply confirming the publish; for streamName "cam" the description reads
	 * "Publishing cam.".
	 */
	public static IRTMPFrame createAMF0PublishResult(String streamName, int chunkStreamID, int streamID, int clientid) {
		List<Object> result = new ArrayList<Object>();
		result.add("onStatus");
		result.add(0);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "status");
		firstObject.addProperty("code", "NetStream.Publish.Start");
		firstObject.addProperty("description", "Publishing "+streamName+".");
		firstObject.addProperty("clientid", clientid);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
}
