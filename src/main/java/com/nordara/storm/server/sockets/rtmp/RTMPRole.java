/*
 * Distinguishes the three roles an RTMP connection can take.
 */
package com.nordara.storm.server.sockets.rtmp;

public enum RTMPRole {
	VIEWER,
	PUBLISHER,
	INGEST_CLIENT
}
