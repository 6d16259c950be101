/*
 * Builds RTMP AMF0 command frames for both sides of a connection: outgoing connect and publishing
 * commands, and connect success and rejection replies, including the two-step authmod=adobe
 * challenge. Every builder puts the command name first, then a transaction id, then a null or
 * object slot and any arguments, wraps the list in an RTMPCommandAMF0Frame for the given chunk
 * stream and sets the message stream id. The publishing commands use ascending transaction ids in
 * the order connect 1, releaseStream 2, FCPublish 3, createStream 4, publish 5. Every connect
 * reply carries transaction 1 to match the connect it answers.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RTMPAuthFrameBuilder {
	/**
	 * Sends createStream as transaction 2, the next id after a connect sent with 1;
	 * createStreamFrame sends the same command with 4 to fit the longer publish sequence.
	 */
	public static IRTMPFrame createAMF0CreateStream(int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("createStream");
		result.add(2);
		result.add(null);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	public static IRTMPFrame createAMF0Connect(String appName, String hostName, int port, int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("app", appName);
		firstObject.addProperty("flashVer", "LNX 9,0,124,2");
		firstObject.addProperty("tcUrl", "rtmp://"+hostName+":"+port+"/"+appName);
		firstObject.addProperty("fpad", false);
		firstObject.addProperty("capabilities", 15);
		firstObject.addProperty("audioCodecs", 4071);
		firstObject.addProperty("videoCodecs", 252);
		firstObject.addProperty("videoFunction", 1);
		// The object is built first but appended after the name and transaction id, since AMF0
		// command arguments are positional.
		result.add("connect");
		result.add(1);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Connect as a publishing client: swfUrl and tcUrl both get the host:port form, and type and
	 * supportsGoAway replace the codec fields of the plain connect.
	 */
	public static IRTMPFrame createAMF0PushConnect(String appName, String hostName, int port, int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("app", appName);
		firstObject.addProperty("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
		firstObject.addProperty("tcUrl", "rtmp://"+hostName+":"+port+"/"+appName);
		firstObject.addProperty("swfUrl", "rtmp://"+hostName+":"+port+"/"+appName);
		firstObject.addProperty("type", "nonprivate");
		firstObject.addProperty("supportsGoAway", true);
		result.add("connect");
		result.add(1);
		result.add(firstObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	
	/**
	 * Success reply to connect. Unlike the error replies, no null slot follows the transaction id:
	 * the server properties object takes that place, then the NetConnection.Connect.Success status
	 * object.
	 */
	public static IRTMPFrame createAMF0ConnectSuccessResult(int chunkStreamID, int streamID){
		List<Object> result = new ArrayList<Object>();
		result.add("_result");
		result.add(1);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("fmsVer", "FMS/3,5,7,7009");
		firstObject.addProperty("capabilities", 31);
		firstObject.addProperty("mode", 1);
		result.add(firstObject);
		Amf0Object secondObject = new Amf0Object();
		secondObject.addProperty("level", "status");
		secondObject.addProperty("code", "NetConnection.Connect.Success");
		secondObject.addProperty("description", "Connection succeeded.");
		
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("version", "3,5,7,7009");
		
		secondObject.addProperty("data", hashmap);
		secondObject.addProperty("clientId", 853786059);
		// objectEncoding 0 tells the client to keep using AMF0, matching the frame type built
		// here.
		secondObject.addProperty("objectEncoding", 0);
		result.add(secondObject);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Generic rejection with a caller-supplied description; the fixed-text reject builders below
	 * share this exact layout and differ only in the description.
	 */
	public static IRTMPFrame createAMF0ConnectRejectResult(int chunkStreamID, int streamID, String description){
		List<Object> result = new ArrayList<Object>();
		result.add("_error");
		result.add(1);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "error");
		firstObject.addProperty("code", "NetConnection.Connect.Rejected");
		firstObject.addProperty("description", description);
		
		result.add(firstObject);
		
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Connect rejection telling the client that its token was incorrect (code 403).
	 */
	public static IRTMPFrame createAMF0ConnectTokenReject1Frame(int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("_error");
		result.add(1);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "error");
		firstObject.addProperty("code", "NetConnection.Connect.Rejected");
		firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 incorrect token;] : ");
		
		result.add(firstObject);
		
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * Same rejection layout as the token variant, with the description reporting incorrect
	 * credentials under code 403.
	 */
	public static IRTMPFrame createAMF0ConnectCredentialsReject1Frame(int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("_error");
		result.add(1);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "error");
		firstObject.addProperty("code", "NetConnection.Connect.Rejected");
		firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 incorrect credentials;] : ");
		
		result.add(firstObject);
		
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * First step of Adobe authentication: rejects the connect and asks the client to authenticate (authmod=adobe).
	 */
	public static IRTMPFrame createAMF0ConnectAdobeReject1Frame(int chunkStreamID, int streamID){
		List<Object> result = new ArrayList<Object>();
		result.add("_error");
		result.add(1);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "error");
		firstObject.addProperty("code", "NetConnection.Connect.Rejected");
		firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ");
		
		result.add(firstObject);
		
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/*
	 * Second step of Adobe authentication: rejects the connect and passes user, salt, challenge and opaque to the client.
	 */
	
	public static IRTMPFrame createAMF0ConnectAdobeReject2Frame(int chunkStreamID, int streamID, String username, String salt, String challenge, String opaque) {
		List<Object> result = new ArrayList<Object>();
		result.add("_error");
		result.add(1);
		result.add(null);
		Amf0Object firstObject = new Amf0Object();
		firstObject.addProperty("level", "error");
		firstObject.addProperty("code", "NetConnection.Connect.Rejected");
		firstObject.addProperty("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user="+username+"&salt="+salt+"&challenge="+challenge+"&opaque="+opaque);
		
		result.add(firstObject);
		
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * releaseStream with transaction 2 and the stream name after the null slot, the first command
	 * of the publish sequence after connect.
	 */
	public static IRTMPFrame releasesStreamFrame(String streamName, int chunkStreamID, int streamID){
		List<Object> result = new ArrayList<Object>();
		result.add("releaseStream");
		result.add(2);
		result.add(null);
		result.add(streamName);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * FCPublish with transaction 3, carrying the stream name to be published.
	 */
	public static IRTMPFrame fcPublishFrame(String streamName, int chunkStreamID, int streamID){
		List<Object> result = new ArrayList<Object>();
		System.out.println(streamName);
		result.add("FCPublish");
		result.add(3);
		result.add(null);
		result.add(streamName);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
	
	/**
	 * createStream as transaction 4 within the publish sequence.
	 */
	public static IRTMPFrame createStreamFrame(int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("createStream");
		result.add(4);
		result.add(null);
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}

	/**
	 * publish with transaction 5: stream name, then the publish type "live".
	 */
	public static IRTMPFrame publishFrame(String streamName, String applicationName, int chunkStreamID, int streamID) {
		List<Object> result = new ArrayList<Object>();
		result.add("publish");
		result.add(5);
		result.add(null);
		result.add(streamName);
		result.add("live");//TODO: lookup, whether this is the best string for this field
		RTMPCommandAMF0Frame frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
		frame.setStreamID(streamID);
		return frame;
	}
}
