/*
 * Holds the string names that identify packet types exchanged over sockets: handshake and app
 * data, authorization, play control, playback progress, subscription and linking messages. Because
 * the fields are static but not final, each read picks up the current value rather than a
 * compile-time constant, so senders and receivers match only while both see the same string.
 */
package com.nordara.storm.server.sockets;

public class StormPackets {
	public static String SERVER_HANDSHAKE_PACKET = "serverHandshake";
	public static String APPLICATION_DATA = "appData";
	
	//Authorization packets
	public static String CLIENT_HANDSHAKE_PACKET = "authorizeWithApp";
	public static String AUTH_RESULT_PACKET = "authResultPacket";

	//play request packets
	public static String PLAY_REQUEST_PACKET = "playRequestPacket";
	public static String PLAY_RESULT_PACKET = "playResultPacket";
	public static String PAUSE_REQUEST_PACKET = "pauseRequestPacket";
	public static String RESUME_REQUEST_PACKET = "resumeRequestPacket";

	//playback packets (progress reports)
	public static String PLAYBACK_METADATA = "playbackMetadata";
	public static String PLAYBACK_STOP_PACKET = "playbackStopPacket";
	public static String PLAYBACK_PROGRESS = "playbackProgress";
	
	//subscription packets
	public static String SUBSCRIPTION_UPDATE_PACKET = "subscriptionUpdatePacket";
	
	
	public static String PLAYBACK_LINKING_PACKET = "playbackLinkingPacket";
	public static String SUBSCRIPTION_RESULT_PACKET = "subscriptionResultPacket";
}
